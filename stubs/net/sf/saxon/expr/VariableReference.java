// Stand-in for the host engine's class net.sf.saxon.expr.VariableReference: a reference to a variable.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.PathMap;

public abstract class VariableReference extends Expression {

    public abstract net.sf.saxon.om.Sequence evaluateVariable(XPathContext context) throws net.sf.saxon.trans.XPathException;

    public abstract Binding getBinding();

    /** The nodes that the variable's value holds. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return pathMap.getPathForVariable(getBinding());
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.VariableReference: a reference to a variable.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class VariableReference extends Expression {

    public abstract Binding getBinding();

    public abstract Sequence evaluateVariable(XPathContext context) throws XPathException;
}

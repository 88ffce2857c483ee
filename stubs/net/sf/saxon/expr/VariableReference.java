// Stand-in for the host engine's class net.sf.saxon.expr.VariableReference: a reference to a variable.
package net.sf.saxon.expr;

public abstract class VariableReference extends Expression {

    public abstract net.sf.saxon.om.Sequence evaluateVariable(XPathContext context) throws net.sf.saxon.trans.XPathException;

    public abstract Binding getBinding();
}

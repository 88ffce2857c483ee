// Stand-in for the host engine's class net.sf.saxon.expr.FunctionCall: a call on a function, with its arguments.
package net.sf.saxon.expr;

public abstract class FunctionCall extends Expression {

    public abstract Expression getArg(int n);
}

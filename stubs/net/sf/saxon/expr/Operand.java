// Stand-in for the host engine's class net.sf.saxon.expr.Operand.
package net.sf.saxon.expr;

public class Operand {

    private final Expression parent;
    private Expression child;
    private final OperandRole role;

    public Operand(Expression parent, Expression child, OperandRole role) {
        this.parent = parent;
        this.child = child;
        this.role = role;
    }

    public Expression getChildExpression() {
        return child;
    }

    public void setChildExpression(Expression child) {
        if (child.getRetainedStaticContext() == null && parent.getRetainedStaticContext() != null) {
            child.setRetainedStaticContext(parent.getRetainedStaticContext());
        }
        this.child = child;
    }
}

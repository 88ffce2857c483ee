// Stand-in for the host engine's class net.sf.saxon.expr.UnaryExpression: an expression with one operand.
package net.sf.saxon.expr;

public abstract class UnaryExpression extends Expression {

    private final Operand operand;

    public UnaryExpression(Expression p0) {
        operand = new Operand(this, p0, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    public void setBaseExpression(Expression child) {
        operand.setChildExpression(child);
    }
}

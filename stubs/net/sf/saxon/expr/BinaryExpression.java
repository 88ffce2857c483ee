// Stand-in for the host engine's class net.sf.saxon.expr.BinaryExpression: an operator and its two operands.
package net.sf.saxon.expr;

import java.util.Objects;

import net.sf.saxon.expr.parser.Token;

public abstract class BinaryExpression extends Expression {

    private final Operand lhs;
    private final Operand rhs;
    protected int operator;

    public BinaryExpression(Expression p0, int operator, Expression p1) {
        // Both operands take the inspect role whatever the operator is, while Saxon lets each
        // subclass choose the role of each operand.
        lhs = new Operand(this, p0, OperandRole.INSPECT);
        rhs = new Operand(this, p1, OperandRole.INSPECT);
        this.operator = operator;
    }

    public Iterable<Operand> operands() {
        return operandList(lhs, rhs);
    }

    public Expression getLhsExpression() {
        return lhs.getChildExpression();
    }

    public Expression getRhsExpression() {
        return rhs.getChildExpression();
    }

    public void setLhsExpression(Expression child) {
        lhs.setChildExpression(child);
    }

    public void setRhsExpression(Expression child) {
        rhs.setChildExpression(child);
    }

    public int getOperator() {
        return operator;
    }

    public String toString() {
        return getLhsExpression() + " " + Token.tokens[operator] + " " + getRhsExpression();
    }

    /** Equal when of the same class, with the same operator and equal operands. */
    public boolean equals(Object other) {
        // Operands swapped under a commutative operator do not count as equal here, unlike Saxon,
        // whose equals accepts them.
        return other != null && other.getClass() == getClass() && ((BinaryExpression) other).operator == operator
                && getLhsExpression().equals(((BinaryExpression) other).getLhsExpression())
                && getRhsExpression().equals(((BinaryExpression) other).getRhsExpression());
    }

    public int hashCode() {
        return Objects.hash(getClass(), operator, getLhsExpression(), getRhsExpression());
    }
}

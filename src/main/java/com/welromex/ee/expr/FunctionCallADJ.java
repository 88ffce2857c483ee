/*
 * Unifies and interpolates composite expressions operand by operand: after a kind check, the
 * operand results from the base adjunct are put into a copy of this expression. A kind mismatch,
 * or a null from the operand step, makes unify and unifyingBindings return null, meaning no match.
 */
package com.welromex.ee.expr;

import com.welromex.ee.optim.RewriteContext;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SystemFunctionCall;

/**
 * Adjunct for a function call: it unifies with a call on the same function whose arguments unify with its own, and
 * interpolates the variables of its arguments.
 */
public class FunctionCallADJ extends ExpressionADJ {

    public FunctionCallADJ(Expression e) {
        super(e);
    }

    /**
     * Whether the source is an expression of the same kind: of the same class and, for a call, on the same function.
     */
    protected boolean sameKind(ExpressionADJ source) {
        // Classes must match exactly, so a subclass is a different kind; for system function calls
        // the target functions' implementation classes are compared, so two functions sharing one
        // class count as the same kind.
        return expr.getClass() == source.expr.getClass() && (!(expr instanceof SystemFunctionCall)
                || ((SystemFunctionCall) expr).getTargetFunction().getClass()
                == ((SystemFunctionCall) source.expr).getTargetFunction().getClass());
    }

    @Override
    public Expression unify(ExpressionADJ source, RewriteContext rc) {
        Expression[] parts = sameKind(source) ? unifyOperands(source, rc) : null;
        return parts == null ? null : withOperands(parts);
    }

    @Override
    public Set<RewriteContext> unifyingBindings(ExpressionADJ source, RewriteContext rc) {
        return sameKind(source) ? unifyOperandBindings(source, rc) : null;
    }

    @Override
    public Expression interpolateVariables(RewriteContext rc) {
        return withOperands(interpolateVariablesOperands(rc));
    }

    /**
     * A copy of the expression with these operands, in the order of its operands().
     */
    private Expression withOperands(Expression[] parts) {
        // The copy leaves this expression untouched; parts must hold at least one entry per
        // operand, in operands() order.
        Expression copy = expr.copy();
        int i = 0;
        for (Operand o : copy.operands()) {
            o.setChildExpression(parts[i++]);
        }
        return copy;
    }
}

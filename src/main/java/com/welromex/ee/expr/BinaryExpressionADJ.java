/*
 * Adjunct for a two-operand expression that builds rewritten copies of it. It stores the left and
 * right operands and their adjuncts at construction. Context-type optimization, unification and
 * variable interpolation each copy the wrapped expression and replace both operands with rewritten
 * ones. processRewrites moves the operand adjuncts forward and returns a new adjunct built by
 * updated.
 */
package com.welromex.ee.expr;

import com.welromex.ee.optim.RewriteContext;
import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 *  Binary Expression Adjunct class
 */
public class BinaryExpressionADJ extends ExpressionADJ {

    protected Expression lhs;
    protected Expression rhs;
    protected ExpressionADJ lhsADJ;
    protected ExpressionADJ rhsADJ;
    protected int op;

    public BinaryExpressionADJ(Expression e) {
        super(e);
        BinaryExpression b = (BinaryExpression) e;
        lhs = b.getLhsExpression();
        rhs = b.getRhsExpression();
        op = b.getOperator();
        lhsADJ = Adjunct.getExpressionAdjunct(lhs);
        rhsADJ = Adjunct.getExpressionAdjunct(rhs);
    }

    @Override
    public Set<Expression> getPreconditions(PatternOptimizationEE patternOptimization) {
        return super.getOperandPreconditions(patternOptimization);
    }


    @Override
    public Expression optimizeForContextType(ContextItemStaticInfo contextItemType) {
        // The first two entries of the list are taken as the new left and right operands.
        List<Expression> newOps = super.optimizeOperandsForContextType(contextItemType);
        BinaryExpression n = (BinaryExpression) expr.copy();
        n.setLhsExpression(newOps.get(0));
        n.setRhsExpression(newOps.get(1));
        return n;
    }

    @Override
    public Expression unify(ExpressionADJ source, RewriteContext rc) {
        // Unification succeeds only if the classes match and both sides unify through their
        // important() adjuncts. The right side is tried only after the left succeeds, and null is
        // returned on any failure.
        if (sameClass(source)) {
            BinaryExpressionADJ bs = (BinaryExpressionADJ) source;
            Expression left = lhsADJ.important().unify(bs.lhsADJ.important(), rc);
            if (left != null) {
                Expression right = rhsADJ.important().unify(bs.rhsADJ.important(), rc);
                if (right != null) {
                    BinaryExpression b = (BinaryExpression) expr.copy();
                    b.setLhsExpression(left);
                    b.setRhsExpression(right);
                    return b;
                }
            }
        }
        return null;
    }


    @Override
    public Set<RewriteContext> unifyingBindings(ExpressionADJ source, RewriteContext rc) {
        if (sameClass(source)) {
            // Binding collection is delegated to the operand-wise check in the base class once the
            // classes match.
            return unifyOperandBindings(source, rc);
        }
        return null;
    }

    @Override
    public Expression interpolateVariables(RewriteContext rc) {
        BinaryExpression n = (BinaryExpression) expr.copy();
        n.setLhsExpression(lhsADJ.interpolateVariables(rc));
        n.setRhsExpression(rhsADJ.interpolateVariables(rc));
        return n;
    }

    @Override
    public Adjunct processRewrites(PatternOptimizationEE patternOptimization) {
        ExpressionADJ n1 = (ExpressionADJ) lhsADJ.processRewrites(patternOptimization);
        ExpressionADJ n2 = (ExpressionADJ) rhsADJ.processRewrites(patternOptimization);
        // Null from a child means that operand was not rewritten; when neither side changed, null
        // tells the caller to keep this adjunct as it is.
        if (n1 == null && n2 == null) {
            return null;
        } else {
            if (n1 != null) {
                lhsADJ = n1;
            }
            if (n2 != null) {
                rhsADJ = n2;
            }
            return updated();
        }
    }

    /**
     * Copies the expression with the current operand adjuncts' expressions and returns the adjunct
     * for that copy; the lhs and rhs fields of this object are left unchanged.
     */
    public Adjunct updated() {
        BinaryExpression n = (BinaryExpression) expr.copy();
        n.setLhsExpression(lhsADJ.expr);
        n.setRhsExpression(rhsADJ.expr);
        return getExpressionAdjunct(n);
    }

}

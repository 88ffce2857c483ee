/*
 * Adjunct for a single-operand expression. The constructor stores the base expression and its
 * adjunct. Preconditions come from the base. Optimization, unification and interpolation each copy
 * the wrapped expression and set a rewritten base on the copy.
 */
package com.welromex.ee.expr;

import com.welromex.ee.optim.RewriteContext;
import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;

/**
 * Generic handling Unary Expression
 */
public class UnaryExpressionADJ extends ExpressionADJ {

    Expression base;
    ExpressionADJ baseADJ;

    public UnaryExpressionADJ(Expression e) {
        super(e);
        UnaryExpression u = (UnaryExpression) e;
        base = u.getBaseExpression();
        baseADJ = getExpressionAdjunct(base);
    }

    @Override
    public Set<Expression> getPreconditions(PatternOptimizationEE patternOptimization) {
        return baseADJ.getPreconditions(patternOptimization);
    }

    @Override
    public Expression optimizeForContextType(ContextItemStaticInfo contextItemType) {
        UnaryExpression n = (UnaryExpression) expr.copy();
        n.setBaseExpression(baseADJ.optimizeForContextType(contextItemType));
        return n;
    }

    @Override
    public Expression unify(ExpressionADJ source, RewriteContext rc) {
        if (sameClass(source)) {
            // Unification succeeds only when the classes match and the bases unify; the result is
            // a copy with the unified base.
            Expression n = baseADJ.unify(((UnaryExpressionADJ) source).baseADJ, rc);
            if (n != null) {
                UnaryExpression u = (UnaryExpression) expr.copy();
                u.setBaseExpression(n);
                return u;
            }
        }
        return null;
    }

    @Override
    public Expression interpolateVariables(RewriteContext rc) {
        UnaryExpression n = (UnaryExpression) expr.copy();
        n.setBaseExpression(baseADJ.interpolateVariables(rc));
        return n;
    }
}

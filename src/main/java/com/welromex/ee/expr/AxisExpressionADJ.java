/*
 * Matches an axis step against another expression by plain equality of the wrapped expressions.
 */
package com.welromex.ee.expr;

import com.welromex.ee.optim.RewriteContext;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.NodeTest;

/**
 * Adjunct for an axis step: it unifies with a step along the same axis with an equal node test.
 */
public class AxisExpressionADJ extends ExpressionADJ {

    public AxisExpressionADJ(Expression e) {
        super(e);
    }

    public byte getAxis() {
        return ((AxisExpression) expr).getAxis();
    }

    public NodeTest getNodeTest() {
        return ((AxisExpression) expr).getNodeTest();
    }

    @Override
    public Expression unify(ExpressionADJ source, RewriteContext rc) {
        // Returns the source's expression on a match and null otherwise, leaving the test to the
        // wrapped expression's own equals.
        return expr.equals(source.expr) ? source.expr : null;
    }
}

/*
 * Reuses the call adjunct's behaviour unchanged; since kinds are compared by runtime class, a
 * filter only unifies with another filter.
 */
package com.welromex.ee.expr;

import net.sf.saxon.expr.Expression;

/**
 * Adjunct for a filter expression (a predicate on a base): like a call, it unifies and interpolates operand by
 * operand, the base and the predicate.
 */
public class FilterExpressionADJ extends FunctionCallADJ {

    public FilterExpressionADJ(Expression e) {
        super(e);
    }
}

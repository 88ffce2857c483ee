/*
 * Collects the preconditions of a WhichOf as the union over its choices.
 */
package com.welromex.ee.expr;

import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.expr.Expression;

/**
 * Adjunct for a WhichOf: its preconditions are those of its choices, each choice finding its own.
 */
public class WhichOfADJ extends ExpressionADJ {

    public WhichOfADJ(Expression e) {
        super(e);
    }

    @Override
    public Set<Expression> getPreconditions(PatternOptimizationEE patternOptimization) {
        Set<Expression> pre = new HashSet<Expression>();
        for (WhichOf.ChoiceExpression c : ((WhichOf) expr).choices) {
            // Each choice must find its preconditions before its preconditions field is read;
            // equal expressions from different choices collapse into one set entry.
            c.findPreconditions(patternOptimization);
            pre.addAll(c.preconditions);
        }
        return pre;
    }
}

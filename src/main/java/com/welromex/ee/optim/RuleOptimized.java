/*
 * Extends a template rule with precondition handling for an optimised mode. findPreconditions may
 * rewrite the predicate and then collects the preconditions. reduceAndIndexPreconditions keeps
 * those the mode evaluates and records their indexes, and evalPreconditions folds them into the
 * pattern as assumed true. The optimize methods replace the pattern with a specialised one.
 */
package com.welromex.ee.optim;

import com.welromex.ee.expr.ExpressionADJ;
import com.welromex.ee.pattern.Adjunct;
import com.welromex.ee.pattern.PatternADJ;
import com.welromex.ee.pattern.PatternOptimizationEE;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.RuleTarget;
import net.sf.saxon.type.ItemType;

/**
 * A rule of an enterprise mode: besides its pattern it keeps the preconditions found for the pattern, and the
 * indexes of those that the mode evaluates once per node, which a node must satisfy before the pattern is tried.
 */
public class RuleOptimized extends Rule {

    /**
     * Empty until findPreconditions runs, and that call replaces the whole set.
     */
    private Set<Expression> preconditions = new HashSet<Expression>();
    private int[] preconditionIndexes = new int[0];

    public RuleOptimized(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        super(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    /**
     * Find the preconditions of the pattern, for nodes of the given type, once the rewrites (where they are used)
     * have been applied to its predicate.
     */
    public void findPreconditions(PatternOptimizationEE patternOptimization, ItemType type) {
        // Rewriting happens only when it is enabled and only for patterns with a predicate; a null
        // result leaves the pattern as it was.
        if (patternOptimization.isUseRewrites() && getPattern() instanceof PatternWithPredicate) {
            PatternWithPredicate p = (PatternWithPredicate) getPattern();
            Adjunct rewritten = Adjunct.getExpressionAdjunct(p.getPredicate()).processRewrites(patternOptimization);
            if (rewritten != null) {
                // The base pattern is kept and only the predicate is replaced.
                setPattern(new PatternWithPredicate(p.getBasePattern(), ((ExpressionADJ) rewritten).expr));
            }
        }
        preconditions = PatternADJ.getPatternPreconditions(patternOptimization, getPattern());
    }

    public Set<Expression> getPreconditions() {
        return preconditions;
    }

    /**
     * Keep the preconditions that the mode evaluates, and note their indexes.
     */
    public void reduceAndIndexPreconditions(Map<Expression, Integer> indexes) {
        // Expressions absent from the map are dropped, so every retained one has an index and the
        // lookup below never yields null.
        preconditions.retainAll(indexes.keySet());
        preconditionIndexes = new int[preconditions.size()];
        int i = 0;
        // The array follows this set's iteration order, not the order of the map's indexes.
        for (Expression e : preconditions) {
            preconditionIndexes[i++] = indexes.get(e);
        }
    }

    /**
     * Simplify the pattern, given that its preconditions hold whenever it is tried.
     */
    public void evalPreconditions(PatternOptimizationEE patternOptimization) {
        for (Expression e : preconditions) {
            // Each step works on the pattern left by the previous one; after
            // reduceAndIndexPreconditions, only the preconditions the mode evaluates are assumed.
            setPattern(Adjunct.getPatternAdjunct(getPattern()).evaluateAgainstBoolean(e, patternOptimization));
        }
    }

    public int[] getPreconditionIndexes() {
        return preconditionIndexes;
    }

    public void optimizeForType(int type) {
        setPattern(Adjunct.getPatternAdjunct(getPattern()).optimizeForType(type));
    }

    public void optimizeForName(int fingerprint) {
        setPattern(Adjunct.getPatternAdjunct(getPattern()).optimizeForName(fingerprint));
    }

    public void optimizePattern() {
        setPattern(PatternADJ.optimizePattern(getPattern()));
    }
}

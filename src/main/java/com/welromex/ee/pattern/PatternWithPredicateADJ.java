/*
 * Lets a predicated pattern take part in unification. It compares the base patterns with equals,
 * then hands the important() adjuncts of both predicates to the expression unification and returns
 * that set of bindings.
 */
package com.welromex.ee.pattern;

import com.welromex.ee.optim.RewriteContext;

import java.util.Set;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternWithPredicate;

/**
 * Adjunct for a pattern with a predicate: it unifies with a definition's pattern that has an equal base pattern and
 * a predicate that unifies with its own, binding the definition's variables.
 */
public class PatternWithPredicateADJ extends PatternADJ {

    public PatternWithPredicateADJ(Pattern p) {
        super(p);
    }

    @Override
    public Set<RewriteContext> unifyingBindings(PatternADJ source, RewriteContext rc) {
        // The result is null, not an empty set, when the source has no predicate or its base
        // pattern differs.
        if (source.pattern instanceof PatternWithPredicate && ((PatternWithPredicate) pattern).getBasePattern()
                .equals(((PatternWithPredicate) source.pattern).getBasePattern())) {
            return getExpressionAdjunct(((PatternWithPredicate) pattern).getPredicate()).important()
                    .unifyingBindings(getExpressionAdjunct(((PatternWithPredicate) source.pattern).getPredicate()).important(), rc);
        }
        return null;
    }
}

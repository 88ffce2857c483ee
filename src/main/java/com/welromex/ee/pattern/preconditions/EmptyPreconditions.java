package com.welromex.ee.pattern.preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SimpleMode;

/**
 * Used when there are no preconditions: additions are ignored, and lookups return new, empty,
 * modifiable collections.
 */
public class EmptyPreconditions implements PreconditionSet {

    public EmptyPreconditions()
    {
    }
    /**
     * Clear information from prior pattern matches.
     */
    public void clear() {

    }
    /**
     * Add expressions that need to be indexed to the index.
     *
     * @param expressions the expressions to be indexed
     */
    @Override
    public void addAll(Collection<Expression> expressions) {

    }
    /**
     * Process preconditions to organize them for efficient evaluation. This doesn't
     * need to run before matching: doing it lazily will assure that all the subjects
     * needing attention are loaded.
     */
    public void process() {

    }
    /**
     * Return the sorted list of conditions. This is called from the code initializing the
     * match state.
     *
     * @return the conditions.
     */
    @Override
    public List<Expression> getSortedConditions() {
        return new ArrayList<Expression>();
    }

    @Override
    public Map<Expression,Integer> getIndexes() {
        return new HashMap<Expression,Integer>();
    }

    @Override
    public void export(ExpressionPresenter out) {
    }

    /**
     * Create state sufficient for a search using the rule index.
     * @param mode rules
     * @return the state needed for the search
     */
    public Matcher makeRuleSearchState(SimpleMode mode) {
        // A plain Matcher, with no rule index behind it.
        return new Matcher(mode);
    }
}

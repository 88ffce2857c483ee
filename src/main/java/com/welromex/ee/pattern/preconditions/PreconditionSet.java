package com.welromex.ee.pattern.preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SimpleMode;

/**
 * Conditions are added with addAll(). Their position in getSortedConditions() is their slot in the
 * cached-values array, and getIndexes() must report the same slots.
 */
public interface PreconditionSet {
    /**
     * Add the list of conditions.
     *
     * @param conditions the conditions to be added
     */
    void addAll(Collection<Expression> conditions);

    /**
     * Export conditions
     * @param out the expression presenter to which the conditions are to be written
     */
    void export(ExpressionPresenter out);

    /**
     * Return the list of conditions, sorted by the cost of evaluation. The sequence in which
     * they are presented in this list will determine the index of each condition in the array
     * of CachedValue objects in the matching environment.
     *
     * @return the sorted list of conditions
     */
    List<Expression> getSortedConditions();

    /**
     * Get the conditions for which preconditions are provided and the index in the preconditions
     * array corresponding to each one.
     *
     * @return a list of the conditions.
     */
    Map<Expression, Integer> getIndexes();

    /**
     * Create state sufficient for a search using the rule index.
     *
     * @param mode rules
     * @return the state needed for the search
     */
    Matcher makeRuleSearchState(SimpleMode mode);

    /**
     * Organises the added conditions for evaluation; EmptyPreconditions does nothing here.
     */
    void process();
}

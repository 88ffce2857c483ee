package com.welromex.ee.pattern.preconditions;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;

/**
 * A set of condition expressions, each assigned a zero-relative slot number.
 */
public interface Condition {
    /**
     * Export the condition to the expression presenter
     * @param out the expression presenter
     */
    void export(ExpressionPresenter out);

    /**
     * Add an expression for which an index is required
     * @param expression The expression to be examined during match
     */
    void add(Expression expression);

    /**
     * Set the first (zero-relative) index for conditions in this object.
     * Return next available index.
     * @param firstindex The first index for a condition in this object
     * @return The next available index
     */
    public int setIndex(int firstindex);
    /**
     * Return the index for this expression
     * @param expression The expression
     * @return The zero-relative index, expected to be not -1
     */
    public int indexFor(Expression expression);

    /**
     * The expressions held, in slot order.
     */
    public List<Expression> getConditionExpressions();

    /**
     * Each expression mapped to its slot; this must agree with indexFor().
     */
    public Map<Expression,Integer> getIndexes();
}

/*
 * Caches precondition results for one rule search. The constructor lays the mode's precondition
 * expressions out in an array by their assigned indexes. check then evaluates a rule's listed
 * preconditions lazily and reuses earlier results. The cache is not keyed by item, so one Matcher
 * serves a single item.
 */
package com.welromex.ee.pattern.preconditions;

import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.RuleSearchState;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * The state of one rule search: the preconditions of the mode, each evaluated at most once for the item searched
 * and its value remembered for the other rules that share it.
 */
public class Matcher extends RuleSearchState {

    private final Expression[] conditions;
    /**
     * Runs parallel to conditions: null means not yet evaluated, and otherwise the entry holds the
     * effective boolean value.
     */
    private final Boolean[] values;

    /** A matcher with no preconditions: every rule passes its check. */
    public Matcher(SimpleMode mode) {
        conditions = new Expression[0];
        values = new Boolean[0];
    }

    public Matcher(RealPreconditions preconditions, SimpleMode mode) {
        Map<Expression, Integer> indexes = preconditions.getIndexes();
        // Slots that the index map does not fill stay null, and check skips them.
        conditions = new Expression[preconditions.getIndexCount()];
        for (Map.Entry<Expression, Integer> e : indexes.entrySet()) {
            conditions[e.getValue()] = e.getKey();
        }
        values = new Boolean[conditions.length];
    }

    /**
     * True if each precondition of the given indexes holds for the item. Indexes this matcher has no condition
     * for are passed; the rule's own pattern decides.
     */
    public boolean check(int[] preconditionIndexes, Item item, XPathContext context) throws XPathException {
        for (int i : preconditionIndexes) {
            if (i < conditions.length && conditions[i] != null) {
                if (values[i] == null) {
                    // The condition sees the item as its context item through a fresh minor
                    // context, so the caller's context is left untouched.
                    XPathContext c = context.newMinorContext();
                    c.setCurrentIterator(new ManualIterator(item));
                    values[i] = conditions[i].effectiveBooleanValue(c);
                }
                // Checking stops at the first false, so later indexes may stay unevaluated; e.g.
                // for indexes {0, 2} with index 0 false, index 2 is never computed.
                if (!values[i]) {
                    return false;
                }
            }
        }
        return true;
    }
}

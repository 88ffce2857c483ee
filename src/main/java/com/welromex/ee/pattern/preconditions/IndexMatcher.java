/*
 * Narrows a mode's rule search to the rules reachable through a ComparisonPredicateIndex.
 * prepareEval must run before next(): it evaluates each index base on the item, looks up each
 * resulting value in that base's rule index, keeps the cases whose own test passes, and sorts
 * them. next() then walks that fixed list.
 */
package com.welromex.ee.pattern.preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * The state of a rule search through a comparison-predicate index: prepareEval finds, for the item, the rules whose
 * comparison the item satisfies, by looking up each value of each index base's left-hand side; next() then yields
 * them, highest rank first and of equal rank the later declared first.
 */
public class IndexMatcher extends Matcher {

    private final ComparisonPredicateIndex index;
    /**
     * Null until prepareEval runs; in that state next() yields nothing.
     */
    private Iterator<ObjectValue<Rule>> candidates;

    public IndexMatcher(ComparisonPredicateIndex index, SimpleMode mode) {
        super(mode);
        this.index = index;
    }

    public void prepareEval(Item item, XPathContext context) throws XPathException {
        Set<Rule> seen = new HashSet<Rule>();
        List<ObjectValue<Rule>> found = new ArrayList<ObjectValue<Rule>>();
        for (Map.Entry<ComparisonPredicateIndex.IndexBase, ComparisonPredicateIndex.RuleIndex> e : index.indicies.entrySet()) {
            SequenceIterator values = e.getKey().eval(item, context);
            // A base that gives no iterator contributes nothing.
            for (Item v; values != null && (v = values.next()) != null; ) {
                // Values are compared as strings: each item's string value is wrapped as a
                // StringValue, and its map key is used for the lookup.
                Iterator<ComparisonPredicateIndex.RuleCase> cases = e.getValue().iterator(new StringValue(v.getStringValue()).asMapKey());
                while (cases != null && cases.hasNext()) {
                    ComparisonPredicateIndex.RuleCase rc = cases.next();
                    // matches runs before seen.add, so a case that fails does not mark its rule,
                    // and another case can still add it; the seen set keeps a rule reached through
                    // a second base or value from appearing twice.
                    if (rc.matches(item, context) && seen.add(rc.rule.getObject())) {
                        found.add(rc.rule);
                    }
                }
            }
        }
        // The order is descending: higher rank first, then higher sequence number; e.g. ranks 2,
        // 2, 1 with sequences 3, 7, 9 come out in sequence order 7, 3, 9.
        found.sort((a, b) -> {
            int rank = b.getObject().compareRank(a.getObject());
            return rank != 0 ? rank : Integer.compare(b.getObject().getSequence(), a.getObject().getSequence());
        });
        candidates = found.iterator();
    }

    /** The next rule found, wrapped as an item; null when there are no more. */
    public Item next() {
        return candidates != null && candidates.hasNext() ? candidates.next() : null;
    }
}

/*
 * Decides group-adjacent boundaries. It evaluates the grouping key for each arriving item in the
 * population context and keeps the previous key so that consecutive items can be compared.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * group-adjacent: an item starts a new group when it is the first, or when its grouping key differs from that of
 * the item before it.
 */
public class GroupAdjacentTester extends GroupBoundaryTester {

    private AtomicValue currentKey;

    public GroupAdjacentTester(ForEachGroup instruction, XPathContext populationContext) {
        super(instruction, populationContext);
    }

    public boolean notifyItem() throws XPathException {
        AtomicValue key = (AtomicValue) instruction.getGroupingKey().evaluateItem(populationContext);
        // Keys are compared by string value. Example: keys a, a, b give true, false, true; the
        // first item always starts a group, because currentKey is null then.
        boolean newGroup = currentKey == null || !key.getStringValue().equals(currentKey.getStringValue());
        // Updated on every item, so the stored key is always that of the last item notified.
        currentKey = key;
        return newGroup;
    }

    /** The grouping key of the group that the last item belongs to. */
    public AtomicSequence getCurrentGroupingKey() {
        return currentKey;
    }
}

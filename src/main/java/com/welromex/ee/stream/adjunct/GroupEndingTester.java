/*
 * Tells a streamed group-ending-with grouping, one item at a time, whether that item opens a new
 * group, carrying the previous item's pattern match forward in a single flag.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * group-ending-with: an item starts a new group when it is the first, or when the item before it matched the
 * pattern (and so ended a group).
 */
public class GroupEndingTester extends GroupBoundaryTester {

    private boolean previousEnded = true;

    public GroupEndingTester(ForEachGroup instruction, XPathContext populationContext) {
        super(instruction, populationContext);
    }

    public boolean notifyItem() throws XPathException {
        // Read the flag before overwriting it: the answer comes from the previous item, and this
        // item's match decides the answer for the next one.
        boolean newGroup = previousEnded;
        previousEnded = ((Pattern) instruction.getGroupingKey()).matches(currentItem(), populationContext);
        return newGroup;
    }
}

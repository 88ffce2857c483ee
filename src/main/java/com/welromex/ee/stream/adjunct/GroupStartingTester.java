/*
 * Tells a streamed group-starting-with grouping, one item at a time, whether that item opens a new
 * group, using the grouping pattern and a first-item flag.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * group-starting-with: an item starts a new group when it is the first, or when it matches the pattern.
 */
public class GroupStartingTester extends GroupBoundaryTester {

    private boolean first = true;

    public GroupStartingTester(ForEachGroup instruction, XPathContext populationContext) {
        super(instruction, populationContext);
    }

    public boolean notifyItem() throws XPathException {
        // The first item opens a group without the pattern being tried. For example, items a, b, a
        // with a pattern matching a give true, false, true.
        boolean newGroup = first || ((Pattern) instruction.getGroupingKey()).matches(currentItem(), populationContext);
        first = false;
        return newGroup;
    }
}

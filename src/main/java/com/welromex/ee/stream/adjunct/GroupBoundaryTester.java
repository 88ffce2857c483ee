/*
 * Base class for the testers that split a streamed population into groups. Each tester holds the
 * for-each-group instruction and the population context, and receives one notifyItem call per
 * item, in arrival order.
 */
package com.welromex.ee.stream.adjunct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Decides, for each item of the population of xsl:for-each-group as it arrives (the current item of the population
 * context), whether it starts a new group.
 */
public abstract class GroupBoundaryTester {

    protected final ForEachGroup instruction;
    protected final XPathContext populationContext;

    protected GroupBoundaryTester(ForEachGroup instruction, XPathContext populationContext) {
        this.instruction = instruction;
        this.populationContext = populationContext;
    }

    /** The item of the population now arriving. */
    protected Item currentItem() {
        // Reads the population context's current iterator, so the caller must position it on the
        // arriving item before calling notifyItem.
        return populationContext.getCurrentIterator().current();
    }

    /** Take the item now arriving: true if it starts a new group. */
    public abstract boolean notifyItem() throws XPathException;
}

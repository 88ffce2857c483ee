/*
 * Turns each item or streamed node it is sent into a result sequence and passes the results on
 * strictly in arrival order. Every arrival gets a PendingItem with a rising number, and that
 * PendingItem is appended to the output queue. A streamed node also sits on a stack of open nodes
 * while its subtree events go to its gatherer. When the node ends, its value is set from
 * deliver(), and flush releases entries from the head of the queue for as long as each has a
 * value.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that absorbs each streamed node it is sent: the events of the node's subtree are gathered
 * (by a PendingItem that a subclass makes), and when the node ends its result is handed on.
 * Results are handed on in the order their nodes started, so the result of a node waits for those
 * of the nodes around it that started earlier.
 */
public abstract class AbsorptionFeed extends ItemFeed {

    /** Results not yet handed on, in the order their nodes started. */
    protected final List<PendingItem> valuesReadyToBeOutput = new ArrayList<PendingItem>();
    /**
     * Holds the nodes whose start has been seen but not their end. Because nodes nest, this is a
     * stack, and each end pops the innermost open node.
     */
    private final Deque<PendingItem> openItems = new ArrayDeque<PendingItem>();
    /**
     * A single numbering shared by streamed and grounded items, counting up from 0 in arrival
     * order.
     */
    private int sequenceNr = 0;

    public AbsorptionFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    /** Make the PendingItem that gathers one streamed node. */
    protected abstract PendingItem makePendingItem(int sequenceNr, FleetingParentNode node);

    /** The result for an item that is not streamed (a grounded item or a childless node). */
    protected abstract Sequence processGroundedItem(Item item) throws XPathException;

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        PendingItem pending = makePendingItem(sequenceNr++, node);
        // The gatherer is asked for once and stored, so the start and the end use the same
        // receiver.
        pending.gatherer = pending.getGatherer();
        // The entry is queued at the start, not at the end, so an outer node that started earlier
        // holds back the results of the nodes inside it.
        valuesReadyToBeOutput.add(pending);
        openItems.push(pending);
        // A null gatherer means the subtree's events are not wanted, and returning that null tells
        // the sender to send none.
        if (pending.gatherer != null) {
            pending.gatherer.open();
        }
        return pending.gatherer;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // Ends arrive innermost first, matching the order in which the starts were pushed.
        PendingItem pending = openItems.pop();
        if (pending.gatherer != null) {
            pending.gatherer.close();
        }
        // Setting value marks the entry ready, but flush passes it on only once every earlier
        // entry is ready too. For example, if outer node A (0) holds inner node B (1), B ends
        // first yet stays queued until A ends, and then both go out in the order 0, 1.
        pending.value = pending.deliver();
        flush();
    }

    public void processItem(Item item) throws XPathException {
        // A grounded item is complete at once, so its entry carries its value from the start and
        // deliver just returns that value.
        PendingItem done = new PendingItem(sequenceNr++) {
            public Receiver getGatherer() {
                return null;
            }

            public Sequence deliver() {
                return value;
            }

            public void rollback() {
            }
        };
        // An entry counts as ready only when value is non-null, so a null result here would hold
        // back every later entry.
        done.value = processGroundedItem(item);
        valuesReadyToBeOutput.add(done);
        flush();
    }

    private void flush() throws XPathException {
        // Stops at the first entry that still has no value. ArrayList.remove(0) shifts the
        // remaining entries, so each removal costs time in proportion to the queue's length.
        while (!valuesReadyToBeOutput.isEmpty() && valuesReadyToBeOutput.get(0).value != null) {
            SequenceIterator iter = valuesReadyToBeOutput.remove(0).value.iterate();
            processItems(iter, getResult());
        }
    }

    /**
     * The absorption of one streamed node, from its start to its end.
     */
    public abstract static class PendingItem {
        private final int sequenceNr;
        /**
         * Set by the feed at the node's start and used again at its end.
         */
        Receiver gatherer;
        /**
         * Null until the node ends (or set at once for a grounded item); a non-null value is what
         * flush treats as ready.
         */
        Sequence value;

        public PendingItem(int sequenceNr) {
            this.sequenceNr = sequenceNr;
        }

        public int getSequenceNr() {
            return sequenceNr;
        }

        /** The receiver to which the events of the node are sent, or null if they are not wanted. */
        public abstract Receiver getGatherer() throws XPathException;

        /** The result, once the node has ended. */
        public abstract Sequence deliver() throws XPathException;

        public abstract void rollback();
    }
}

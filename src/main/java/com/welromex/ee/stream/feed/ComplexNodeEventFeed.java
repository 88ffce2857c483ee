/*
 * Frames streamed content in a constructed node. open writes the node's start through processLeft,
 * and each item is then appended to the receiver that the subclass sets. close writes the node's
 * end through processRight before the inherited close runs.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed for an instruction that constructs a node around streamed content: the left part (the
 * start of the node) is written when the feed opens, the content as it arrives, and the right part
 * (its end) when the feed closes. Subclasses write the two parts and set the receiver.
 */
public abstract class ComplexNodeEventFeed extends ItemFeed {

    /**
     * Null until processLeft sets it, so processItem relies on open() having run first.
     */
    private SequenceReceiver receiver;

    public ComplexNodeEventFeed(Expression exp, Feed result, XPathContext context) {
        super(exp, result, context);
    }

    protected abstract void processLeft(XPathContext context) throws XPathException;

    protected abstract void processRight(XPathContext context) throws XPathException;

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public SequenceReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Called after super.open, so the left part is written once the feed is set up.
        processLeft(getContext());
    }

    public void processItem(Item item) throws XPathException {
        // Each item is appended, in arrival order, inside the node that processLeft opened.
        receiver.append(item, ExplicitLocation.UNKNOWN_LOCATION, 2);
    }

    @Override
    public void close() throws XPathException {
        // The right part is written before super.close, so the end of the node comes before the
        // inherited close runs.
        processRight(getContext());
        super.close();
    }
}

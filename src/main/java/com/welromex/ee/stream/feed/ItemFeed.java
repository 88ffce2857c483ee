/*
 * Base class for feeds that handle streamed input one item at a time. It forwards open and close
 * to a result feed and exposes that feed's receiver. A selected parent node is handled as a single
 * item at its start tag, no receiver is returned for its content, and its end tag is ignored. A
 * failure flag, set directly or by the error handling of an upstream feed, stops close from
 * closing the result. dynamicError walks down the chain of result feeds, marking each one failed,
 * until a try/catch feed takes the error; otherwise it rethrows the error.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.adjunct.TryCatchAdjunct;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * An abstract Feed that writes streamed nodes to a non-streamed receiver. The ItemFeed writes serial values
 * i.e. separate items, other Feeds generate nested elements within a single item.
 */

public abstract class ItemFeed implements Feed {

    private Terminator terminator;
    private Expression expression;
    private Feed result;
    private XPathContext context;
    private PipelineConfiguration pipe;
    private boolean failed = false;

    public ItemFeed(Feed result, XPathContext context) {
        this.result = result;
        this.context = context;
        if (result != null) {
            pipe = result.getPipelineConfiguration();
        } else {
            // Both constructors reject a null result, because the pipeline configuration is taken
            // from it.
            throw new NullPointerException();
        }
    }

    public ItemFeed(Expression exp, Feed result, XPathContext context) {
        expression = exp;
        this.result = result;
        this.context = context;
        if (result != null) {
            pipe = result.getPipelineConfiguration();
        } else {
            throw new NullPointerException();
        }
    }

    public static void processItems(SequenceIterator iter, Feed result) throws XPathException {
        Item item;
        // Pulls items until the iterator returns null and pushes each one into result in order.
        while ((item = iter.next()) != null) {
            result.processItem(item);
        }
    }

    public void setExpression(Expression exp) {
        expression = exp;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setTerminator(Terminator terminator) {
        this.terminator = terminator;
    }

    public void setHasFailed() {
        this.failed = true;
    }

    public Terminator getTerminator() {
        return terminator;
    }

    public Feed getResult() {
        return result;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public XPathContext getContext() {
        return context;
    }

    public void open(Terminator terminator) throws XPathException {
        this.terminator = terminator;
        result.open(terminator);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The whole node goes to processItem at its start tag, and no receiver is returned for its
        // descendants.
        processItem(node);
        return null;
    }

    public abstract void processItem(Item item) throws XPathException;

    public void endSelectedParentNode(Location locationId) throws XPathException {
        // no-op
    }

    public void close() throws XPathException {
        // A failed feed leaves its result open, so downstream feeds are not finished after an
        // error.
        if (!hasFailed()) {
            result.close();
        }
    }

    public SequenceReceiver getReceiver() {
        return result.getReceiver();
    }

    public void dynamicError(XPathException error) throws XPathException {
        setHasFailed();
        Feed next = getResult();
        // Example: this feed, then an ItemFeed, then a TryCatchFeed. This feed and the middle one
        // are marked failed, and the TryCatchFeed handles the error. A TypedValueFeed is passed
        // through without being marked, and any other feed type ends the walk by rethrowing the
        // error.
        while (true) {
            if (next instanceof TryCatchAdjunct.TryCatchFeed) {
                // use the catch clause

                ((TryCatchAdjunct.TryCatchFeed) next).dynamicError(error);
                return;
            } else if (next instanceof ItemFeed) {
                // the erroring processing unit fails, so future events on this feed are suppressed
                ((ItemFeed) next).setHasFailed();
                next = ((ItemFeed) next).getResult();
            } else if (next instanceof TypedValueFeed) {
                next = ((TypedValueFeed) next).getResult();
            } else {
                // neither using, nor supporting, try/catch: report the error and end the transformation
                throw error;
            }
        }

    }

    public boolean hasFailed() {
        return failed;
    }

}

/*
 * Evaluates its expression once for each item or streamed node that arrives, with that item or
 * node as context, and passes the results on at once without reading a node's subtree.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that evaluates a motionless expression with each node or item it is sent as context item,
 * as soon as it arrives, and hands the results on.
 */
public class MotionlessFeed extends ItemFeed {

    public MotionlessFeed(Expression exp, Feed result, XPathContext context) {
        super(exp, result, context);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The expression is evaluated at the node's start, and returning null asks for none of the
        // node's subtree events.
        processItem(node);
        return null;
    }

    public void processItem(Item item) throws XPathException {
        // A fresh minor context for each item keeps one item's context item from carrying over to
        // the next.
        XPathContext c = getContext().newMinorContext();
        c.setContextItem(item);
        processItems(getExpression().iterate(c), getResult());
    }
}

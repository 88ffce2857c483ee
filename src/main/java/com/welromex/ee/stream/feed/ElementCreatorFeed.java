/*
 * Writes an element constructor's tags around its streamed content, sending the start and end
 * events straight to the receiver of the next feed.
 */
package com.welromex.ee.stream.feed;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;

/**
 * The feed of an element constructor over streamed content: the start tag is written to the next feed's receiver
 * when the feed opens, the content as it arrives, and the end tag when it closes.
 */
public class ElementCreatorFeed extends ComplexNodeEventFeed {

    public ElementCreatorFeed(Expression exp, Feed result, XPathContext context) {
        super(exp, result, context);
    }

    protected void processLeft(XPathContext context) throws XPathException {
        SequenceReceiver out = getResult().getReceiver();
        // The element name may depend on the focus, so the context item is passed when it is a
        // node and null otherwise, for example when it is an atomic value.
        Item focus = context.getContextItem();
        out.startElement(((ElementCreator) getExpression()).getElementName(context, focus instanceof NodeInfo ? (NodeInfo) focus : null),
                Untyped.getInstance(), getExpression().getLocation(), 0);
        out.startContent();
        // Content goes to the same receiver as the tags, so the items land inside the element just
        // opened.
        setReceiver(out);
    }

    protected void processRight(XPathContext context) throws XPathException {
        // Closes the element that processLeft opened, on the same receiver.
        getReceiver().endElement();
    }
}

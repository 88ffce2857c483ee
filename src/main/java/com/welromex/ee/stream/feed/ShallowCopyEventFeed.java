package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Type;

/**
 * Feed that wraps its items in a shallow copy of the context node, applying templates
 * in the given mode to the attributes of an element.
 */

public class ShallowCopyEventFeed extends ItemFeed {

    Mode mode;

    public ShallowCopyEventFeed(Mode mode, Feed parentExpressionFeed, XPathContext context) {
        // This feed has no expression of its own.
        super(null, parentExpressionFeed, context);
        this.mode = mode;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        XPathContext context = getContext();
        SequenceReceiver receiver = context.getReceiver();
        // The context item must be a node; any other item fails this cast.
        NodeInfo node = (NodeInfo) context.getContextItem();
        if (node.getNodeKind() == Type.DOCUMENT) {
            receiver.startDocument(0);
        } else {
            // The start tag carries the AnyType annotation and is followed by the node's
            // namespaces.
            receiver.startElement(NameOfNode.makeName(node), AnyType.getInstance(), ExplicitLocation.UNKNOWN_LOCATION, 0);
            NamespaceIterator.sendNamespaces(node, receiver);
            XPathContextMajor childContext = context.newContext();
            childContext.setCurrentIterator(new FocusTrackingIterator(node.iterateAxis(AxisInfo.ATTRIBUTE)));
            // Attributes must be written before any child content, so their templates run here,
            // before processItem is first called.
            mode.applyTemplates(null, null, childContext, ExplicitLocation.UNKNOWN_LOCATION);
        }
    }

    /**
     * Receive an item. This is not grounded, it may be a streaming node
     * intended to be processed "on the fly", without being buffered.
     *
     * @param item the item being copied to the output
     */

    public void processItem(Item item) throws XPathException {
        // Items go to the context's receiver inside the shallow copy, not to the result feed.
        getContext().getReceiver().append(item);
    }

    public void close() throws XPathException {
        XPathContext context = getContext();
        SequenceReceiver receiver = context.getReceiver();
        NodeInfo node = (NodeInfo) context.getContextItem();
        // Writes the end event that matches the start written in open(), before super.close()
        // closes the result.
        if (node.getNodeKind() == Type.DOCUMENT) {
            receiver.endDocument();
        } else {
            receiver.endElement();
        }
        super.close();
    }
}

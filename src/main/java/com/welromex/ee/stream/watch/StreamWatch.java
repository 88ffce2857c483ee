/*
 * Starts the evaluation of an xsl:stream body. Its pattern selects only the document node. When
 * that node starts, it sets the node as context item and adds the watch of the inverted body
 * through the WatchManager. Every other callback is empty.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;

/**
 * The watch of an xsl:stream instruction: when the streamed document starts, it sets up the watches
 * of the inverted body, with the document node as context item, writing the body's result to the
 * context's receiver.
 */
public class StreamWatch extends PatternWatch {

    private final Inversion action;
    private final WatchManager watchManager;
    private final XPathContext context;

    public StreamWatch(Inversion action, WatchManager watchManager, XPathContext context) {
        this.action = action;
        this.watchManager = watchManager;
        this.context = context;
        // Only the document node is selected, so startSelectedParentNode runs once per streamed
        // document.
        setSelection(new NodeTestPattern(NodeKindTest.DOCUMENT));
    }

    public void open(Terminator terminator) {
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // This changes the context object given to the constructor; the body's watch is built with
        // that same context.
        context.setContextItem(node);
        // The body's watch is added while the document node starts, so it is anchored at it and
        // closed when the document ends. DecomposingFeed writes to the context's receiver.
        watchManager.addWatch(action.getWatch(watchManager, new DecomposingFeed(context.getReceiver()), context));
        // Subtree events are not wanted here; the body's watch receives what it selects directly
        // from the WatchManager.
        return null;
    }

    public void endSelectedParentNode(Location locationId) {
    }

    public void processItem(Item item) {
    }

    public void close() {
    }
}

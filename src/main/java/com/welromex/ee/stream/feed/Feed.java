/*
 * Defines the calls that carry stream events from one pipeline stage to the next. A feed is opened
 * once, then sent any mix of items and paired starts and ends of streamed parent nodes, and then
 * closed.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A stage of the push pipeline made from an inverted expression: it is sent the items (and the
 * streamed parent nodes, as start and end) that the stage before it selects or computes, and hands
 * its own results on to the next feed.
 */
public interface Feed {

    PipelineConfiguration getPipelineConfiguration();

    /** The receiver to which nodes for this feed may be written as events. */
    SequenceReceiver getReceiver();

    /**
     * Called before any item or node is sent. The terminator is handed over here.
     */
    void open(Terminator terminator) throws XPathException;

    /**
     * A streamed document or element node starts
     *
     * @return a Receiver to be sent the events of the node's subtree, or null
     */
    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /**
     * Each call pairs with the most recent unmatched startSelectedParentNode; feeds that stack
     * state at a start rely on this nesting.
     */
    void endSelectedParentNode(Location locationId) throws XPathException;

    void processItem(Item item) throws XPathException;

    /**
     * Called after the last item; feeds that buffer their results hand them on here.
     */
    void close() throws XPathException;
}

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
 * A Feed that appends each item it receives directly to an output SequenceReceiver.
 */

public class DecomposingFeed implements Feed {

    /**
     * Every item goes here. getPipelineConfiguration also reads from it, so it must not be null.
     */
    private SequenceReceiver receiver;

    /**
     * Create a DecomposingFeed
     *
     * @param receiver the destination Receiver
     */

    public DecomposingFeed(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return receiver.getPipelineConfiguration();
    }

    /**
     * Get the underlying Receiver to which nodes should be written
     */

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    /**
     * Set the Receiver
     */

    public void setReceiver(SequenceReceiver out) {
        // Later items go to the new receiver; anything already appended stays with the old one.
        this.receiver = out;
    }

    /**
     * Inform the Feed that the process is starting
     *
     * @param terminator
     */
    public void open(Terminator terminator) throws XPathException {
    }

    /**
     * Process the start tag of a selected node. Not supported by this Feed.
     *
     * @param node       the node to be processed
     * @param locationId
     * @return never returns normally
     * @throws UnsupportedOperationException always
     */
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // This feed takes items only, never the event stream of a parent node.
        throw new UnsupportedOperationException();
    }

    /**
     * Process the end tag of a selected node
     *
     * @param locationId
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
    }

    /**
     * Receive an item. This should be processed immediately, and not buffered. If an
     * item in the output sequence is to be processed later or in a different sequence,
     * the item should be grounded. Note that there is no endItem() call; each item is
     * separate. However, the item can be made up (e.g. when constructing a document) from
     * a series of events, all bracketed by startItem/endItem calls.
     *
     * @param item the item being copied to the output
     */

    public void processItem(Item item) throws XPathException {
        // Each item is passed on immediately and in arrival order. Nothing is buffered, so a
        // streamed node must be consumed by the receiver during this call.
        receiver.append(item);
    }

    /**
     * Prepare to end; the Feed must ensure that any buffer items are processed. This is
     * called when the end of the input sequence is reached
     */

    public void close() throws XPathException {
    }


}

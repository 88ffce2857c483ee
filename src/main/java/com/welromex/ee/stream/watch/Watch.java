/*
 * Callbacks through which the WatchManager drives a watch. open is called once when the watch is
 * added, close once when its anchor ends. In between, starts and ends come in nested pairs for
 * selected parent nodes, and processItem for selected leaves. Only nodes its selection matches
 * beneath its anchor are notified. The manager reads getSelection and getAnchorNode to do that
 * matching.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * An observer of a streamed document, registered with the WatchManager. The WatchManager offers it
 * each node within the subtree of its anchor (the node at which it was added; the whole document if
 * it was added before the document started) that its pattern selects.
 */
public interface Watch {

    /** The pattern that selects the nodes this watch is notified of. */
    Pattern getSelection();

    /** The node at which the watch was added, or null for the whole document. */
    FleetingParentNode getAnchorNode();

    /**
     * Called by WatchManager.addWatch before open, with the innermost open node or null.
     */
    void setAnchorNode(FleetingParentNode anchor);

    /** Called once, when the watch is added. */
    void open(Terminator terminator) throws XPathException;

    /**
     * A selected document or element node starts.
     *
     * @return a Receiver to be sent the events of the node and its subtree, or null if they are not
     * wanted
     */
    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;

    /** The selected node whose start was notified last (and not yet ended) ends. */
    void endSelectedParentNode(Location locationId) throws XPathException;

    /** A selected node that has no children (text, comment, processing instruction). */
    void processItem(Item item) throws XPathException;

    /** Called once, when the anchor node ends (for the whole document, at its end). */
    void close() throws XPathException;
}

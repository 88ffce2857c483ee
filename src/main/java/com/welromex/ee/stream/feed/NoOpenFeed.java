/*
 * Forwards items and the starts and ends of streamed nodes unchanged to its result, but on open
 * only records the terminator, because other code opens the result.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that hands its items on to a feed that is opened elsewhere: it does not pass on open().
 */
public class NoOpenFeed extends ItemFeed {

    public NoOpenFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    @Override
    public void open(Terminator terminator) {
        // Only the terminator is stored; opening the result is left to the code that owns it.
        setTerminator(terminator);
    }

    public void processItem(Item item) throws XPathException {
        getResult().processItem(item);
    }

    /** A streamed parent node goes on to the result as it comes, for the result to read it there. */
    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The result's receiver is returned, so the subtree events go straight to the result.
        return getResult().startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        getResult().endSelectedParentNode(locationId);
    }
}

/*
 * Passes on a subset of what it is sent, asking a Filter about each item or streamed node along
 * with a running position; nodes are numbered in the same sequence as plain items. A stack
 * records, for each open node, whether its start was passed on, so that its end is passed on or
 * swallowed to match.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A feed that hands on only the items that its filter accepts, judged by the item and its position
 * (from 1) in the sequence the feed is sent.
 */
public class FilteringFeed extends ItemFeed {

    /**
     * Judges an item: {@link #ACCEPT} hands it on; {@link #REJECT_ALL} drops it and every item after
     * it; any other answer drops it alone.
     */
    public interface Filter {
        int matches(Item item, int position) throws XPathException;
    }

    public static final int ACCEPT = 1;
    public static final int REJECT_ALL = 2;

    private final Filter filter;
    /**
     * Counts every item and node judged, so the first one gets position 1.
     */
    private int position = 0;
    /**
     * Once set, no further item is judged: the filter is not called and position stops advancing.
     */
    private boolean finished = false;
    /** For each open selected node: whether it was handed on. */
    private final java.util.ArrayDeque<Boolean> accepted = new java.util.ArrayDeque<Boolean>();

    public FilteringFeed(Feed result, XPathContext context, Filter filter) {
        super(result, context);
        this.filter = filter;
    }

    private boolean accept(Item item) throws XPathException {
        if (finished) {
            return false;
        }
        int verdict = filter.matches(item, ++position);
        // For example, a filter for the first two items answers ACCEPT for positions 1 and 2 and
        // REJECT_ALL for 3, and items from 4 onwards are dropped without a call.
        finished = verdict == REJECT_ALL;
        return verdict == ACCEPT;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        boolean ok = accept(node);
        // Pushed even when the node is rejected, so that every end pops exactly one entry.
        accepted.push(ok);
        // A rejected node gets null, so the events of its subtree are sent nowhere.
        return ok ? getResult().startSelectedParentNode(node, locationId) : null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        if (accepted.pop()) {
            getResult().endSelectedParentNode(locationId);
        }
    }

    public void processItem(Item item) throws XPathException {
        if (accept(item)) {
            getResult().processItem(item);
        }
    }
}

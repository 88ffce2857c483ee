/*
 * Simplest concrete watch: the WatchManager drives it through pattern matching, and it forwards
 * every callback unchanged to one feed.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A watch that passes each node its pattern selects to a feed.
 */
public class Trigger extends PatternWatch {

    private final Feed feed;
    /**
     * Optional; while null, getPipelineConfiguration falls back to the feed's configuration.
     */
    private PipelineConfiguration pipe;

    public Trigger(Pattern selection, Feed feed) {
        setSelection(selection);
        this.feed = feed;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe == null ? feed.getPipelineConfiguration() : pipe;
    }

    public void open(Terminator terminator) throws XPathException {
        feed.open(terminator);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // Whatever Receiver the feed returns, including null, goes back to the WatchManager, which
        // then sends it the node's subtree events or none.
        return feed.startSelectedParentNode(node, locationId);
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        feed.endSelectedParentNode(locationId);
    }

    public void processItem(Item item) throws XPathException {
        feed.processItem(item);
    }

    public void close() throws XPathException {
        feed.close();
    }
}

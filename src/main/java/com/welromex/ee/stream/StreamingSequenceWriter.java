/*
 * Adapts a SequenceWriter to a Feed: each complete item, including nodes SequenceWriter has
 * assembled from events, is passed straight to the feed.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceWriter that hands each item written to it (nodes written as events are built first) to
 * a feed, as it comes.
 */
public class StreamingSequenceWriter extends SequenceWriter {

    private final Feed feed;

    public StreamingSequenceWriter(PipelineConfiguration pipe, Feed feed) {
        super(pipe);
        this.feed = feed;
    }

    @Override
    public void write(Item item) throws XPathException {
        // Nothing is buffered here; the feed receives each item as soon as it is written.
        feed.processItem(item);
    }
}

/*
 * Supplies the streaming feed for an element constructor, so that its streamed content is written
 * between the start and end tags as it arrives rather than being gathered first.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ElementCreatorFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;

/**
 * Streaming adjunct for an instruction that constructs a parent node (an element) around its content: the content
 * that consumes the stream is fed into the constructed node as it arrives.
 */
public class ParentConstructorAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(int arg) {
        return new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                // The same ElementCreatorFeed is made whichever operand consumes the stream,
                // because arg is not consulted.
                return new ElementCreatorFeed(getExpression(), out, context);
            }
        };
    }
}

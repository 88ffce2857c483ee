/*
 * Makes CopyOfFeed the feed for xsl:copy-of in both roles: as the composing action started for
 * each matched node, and as the ordinary item feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;

/**
 * Streaming adjunct for xsl:copy-of: its feed copies the streamed nodes it is sent (keeping their
 * accumulator values) and hands on the grounded items, copies already, as they are. Where the
 * selection is a streaming pattern, each node it matches starts a copy (the composing watch).
 */
public class CopyOfAdjunct extends ComposingAdjunct {

    public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context) {
        return new CopyOfFeed(watchManager, out, context);
    }

    @Override
    public FeedMaker getFeedMaker(int arg) {
        return new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                return new CopyOfFeed(watchManager, out, context);
            }
        };
    }
}

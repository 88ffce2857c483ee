/*
 * Handles streaming of the snapshot function: a watch whose pattern is made from the function's
 * argument feeds each match into a SnapshotFeed. The same feed type serves the composing,
 * item-feed and watch paths.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.SnapshotFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * This class handles streaming of the snapshot() function
 */
public class SnapshotFnAdjunct extends ComposingAdjunct implements FeedMaker {

    public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context) {
        return new SnapshotFeed(watchManager, out, context);
    }

    public WatchMaker getWatchMaker(boolean forGrouping) {
        Expression select = ((SystemFunctionCall) getExpression()).getArg(0);
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        // When the argument cannot be turned into a streaming pattern, null is returned and no
        // watch maker is offered.
        if (selection != null) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                    SnapshotFeed actor = new SnapshotFeed(watchManager, out, context);
                    return new Trigger(selection, actor);
                }
            };
        } else {
            return null;
        }
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new SnapshotFeed(watchManager, out, context);
    }
}

/*
 * Builds the feed for one step of an inverted expression, given the watch manager, the next feed
 * and the dynamic context.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the feed of one step of an inversion, writing to the feed given.
 */
public interface FeedMaker {

    Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException;
}

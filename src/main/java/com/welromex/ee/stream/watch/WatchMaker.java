/*
 * Factory for one inversion step: it returns a Trigger, a pattern watch that forwards what its
 * pattern selects to the given feed.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the watch of one step of an inversion, writing to the feed given.
 */
public interface WatchMaker {

    Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException;
}

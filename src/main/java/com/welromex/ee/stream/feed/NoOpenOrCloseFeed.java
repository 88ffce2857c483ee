/*
 * Forwards to a shared result feed while leaving both its opening and its closing to other code.
 */
package com.welromex.ee.stream.feed;

import net.sf.saxon.expr.XPathContext;

/**
 * A feed that hands its items on to a feed shared with others, which is opened and closed
 * elsewhere: it passes on neither open() nor close().
 */
public class NoOpenOrCloseFeed extends NoOpenFeed {

    public NoOpenOrCloseFeed(Feed result, XPathContext context) {
        super(result, context);
    }

    /**
     * Left empty so that closing this feed does not close the shared result.
     */
    @Override
    public void close() {
    }
}

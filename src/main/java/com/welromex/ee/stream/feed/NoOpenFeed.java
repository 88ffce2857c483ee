package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;

import net.sf.saxon.expr.XPathContext;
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
        setTerminator(terminator);
    }

    public void processItem(Item item) throws XPathException {
        getResult().processItem(item);
    }
}

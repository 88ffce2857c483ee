/*
 * Wraps streamed content in a new document node. processLeft writes startDocument(0) on the
 * result's receiver, the content goes to that same receiver, and processRight writes endDocument.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming of a constructed document node around streamed content.
 */
public class DocumentInstrAdjunct extends ParentConstructorAdjunct {

    /** Writes the start of the document when it opens, the content as it arrives, and the end when it closes. */
    public static class DocumentInstrFeed extends ComplexNodeEventFeed {

        public DocumentInstrFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        protected void processLeft(XPathContext context) throws XPathException {
            SequenceReceiver out = getResult().getReceiver();
            out.startDocument(0);
            // The content must go to the same receiver that got startDocument, so it is stored
            // here for processRight to use.
            setReceiver(out);
        }

        protected void processRight(XPathContext context) throws XPathException {
            // Uses the receiver stored by processLeft, so processLeft must run before this.
            getReceiver().endDocument();
        }
    }
}

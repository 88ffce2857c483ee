/*
 * Streams xsl:try by buffering the try part's items in a TryCatchFeed. On close the feed releases
 * them; on a dynamic error it discards them and writes the catch part's results in their place.
 * The adjunct captures the catch expression once and hands it to each feed it makes.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for xsl:try, whose first operand is the streamed try part and whose second is
 * the catch part. The try part's results are held back until it completes; if a dynamic error
 * reaches the feed first, they are dropped and the catch part's results are written instead.
 */
public class TryCatchAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(int arg) {
        // Operand 1 is taken as the catch part whatever arg is. The feed is built with it as its
        // expression, so getExpression() later yields the catch part.
        final Expression catchPart = operand(1).getChildExpression();
        return new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                return new TryCatchFeed(catchPart, out, context);
            }
        };
    }

    /**
     * The feed that receives the try part's results.
     */
    public static class TryCatchFeed extends ItemFeed {

        private final List<Item> items = new ArrayList<Item>();
        /**
         * Becomes non-null once an error arrives. From then on, processItem drops every later item
         * and close does nothing.
         */
        private XPathException error;

        public TryCatchFeed(Expression catchPart, Feed result, XPathContext context) {
            super(catchPart, result, context);
        }

        public void processItem(Item item) {
            if (error == null) {
                items.add(item);
            }
        }

        /**
         * An error in the try part: what it wrote is dropped, and the catch part takes over at once, since the failed
         * feed does not close this one.
         */
        @Override
        public void dynamicError(XPathException error) throws XPathException {
            this.error = error;
            items.clear();
            // The catch part is evaluated in the feed's context and written straight to the
            // result. The inherited close is called here because close() skips it once error is
            // set.
            processItems(getExpression().iterate(getContext()), getResult());
            super.close();
        }

        @Override
        public void close() throws XPathException {
            // After an error, dynamicError has already done the closing, so this call must neither
            // repeat it nor emit the dropped items.
            if (error == null) {
                for (Item item : items) {
                    getResult().processItem(item);
                }
                super.close();
            }
        }
    }
}

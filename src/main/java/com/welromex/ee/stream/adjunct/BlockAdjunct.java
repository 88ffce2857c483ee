/*
 * Streams a Block whose operand at index arg is the consuming one. The ItemFeed evaluates the
 * earlier operands in open, passes streamed items through as they arrive, and evaluates the later
 * operands in close. All results go, in order, to the same result feed.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for a sequence of instructions (a Block). Its feed writes the results of the
 * operands before the consuming one when it opens (before the input is read: pre-descent), hands on
 * the consuming operand's items as they come, and writes the results of the operands after it when
 * it closes (after the input is read: post-descent).
 */
public class BlockAdjunct extends StreamingAdjunct {

    @Override
    public FeedMaker getFeedMaker(final int arg) {
        return new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                return new ItemFeed(getExpression(), out, context) {
                    @Override
                    public void open(Terminator terminator) throws XPathException {
                        super.open(terminator);
                        // super.open runs first so the result feed is ready before the operands
                        // before arg write to it.
                        evaluate(0, arg);
                    }

                    public void processItem(Item item) throws XPathException {
                        getResult().processItem(item);
                    }

                    @Override
                    public void close() throws XPathException {
                        // After a failure the remaining operands are not evaluated, but
                        // super.close still runs.
                        if (!hasFailed()) {
                            evaluate(arg + 1, Integer.MAX_VALUE);
                        }
                        super.close();
                    }

                    // Evaluates operands with indexes from from up to, but not including, to.
                    // close passes Integer.MAX_VALUE as the upper bound, so every operand after
                    // arg is included.
                    private void evaluate(int from, int to) throws XPathException {
                        int i = 0;
                        for (Operand o : getExpression().operands()) {
                            if (i >= from && i < to) {
                                processItems(o.getChildExpression().iterate(getContext()), getResult());
                            }
                            i++;
                        }
                    }
                };
            }
        };
    }
}

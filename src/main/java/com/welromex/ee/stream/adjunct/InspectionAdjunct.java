package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract superclass for StreamingAdjuncts that inspect the (streamed) input
 * of a consuming operand.
 */
public abstract class InspectionAdjunct extends StreamingAdjunct {


    /**
     * Make a WatchMaker for this expression; if this returns null, no optimization is possible.
     * <p>Note that this method does make a WatchMaker for a consuming expression
     * (one whose sweep is CONSUMING).</p>
     *
     * @param forGrouping true if the WatchMaker is being made in preparation for streaming to
     * be performed in a grouping context
     * @return the WatchMaker for this expression
     * @throws XPathException if a streaming watch cannot be made
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // the first consuming operand is used
        Operand consumer = null;
        // Only the first consuming operand drives the watch; later operands are ignored here.
        for (Operand o : getExpression().operands()) {
            if (o.getChildExpression().getSweep() == Sweep.CONSUMING) {
                consumer = o;
                break;
            }
        }
        if (consumer == null) {
            // Having no consuming operand is an error, not a case for returning null.
            throw new XPathException("No consuming operand found");
        }
        Expression select = consumer.getChildExpression();
        // Returns null (no optimization) unless the operand's posture is incremental.
        if (select.getPosture().isIncremental()) {
            return getInspectionWatchMaker(getExpression(), select, forGrouping);
        } else {
            return null;
        }
    }


    /**
     * Make a WatchMaker that feeds the items selected by the given expression into
     * the feed made by this adjunct's feed maker.
     */
    protected final WatchMaker getInspectionWatchMaker(Expression parent, Expression select, boolean forGrouping) throws XPathException {

        // When the select maps to a pattern, a trigger on that pattern feeds the feed maker's feed
        // directly.
        final Pattern selection =
                select.toStreamingPattern(getConfiguration());
        final FeedMaker feedMaker = getFeedMaker(0);
        if (selection != null) {

            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    Feed feed = feedMaker.makeItemFeed(watchManager, out, context);
                    return new Trigger(selection, feed);
                }
            };
        } else {
            // Otherwise the select's own WatchMaker does the selecting, with this adjunct's feed
            // as its output.
            final StreamingAdjunct adjunct = Expression.makeStreamingAdjunct(getConfiguration(), select);
            final WatchMaker selectWM = adjunct.getWatchMaker(forGrouping);
            if (selectWM == null) {
                // Having no watch for the select is an error here, not a null result.
                throw new XPathException("No watch found for " + select.toShortString());
            }
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    Feed feed = feedMaker.makeItemFeed(watchManager, out, context);
                    return selectWM.makeWatch(watchManager, feed, context);
                }
            };
        }

    }



}

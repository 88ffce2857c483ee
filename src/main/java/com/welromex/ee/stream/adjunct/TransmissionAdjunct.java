package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Abstract class from which several classes (functions and instructions) are derived.
 * These classes operate in a streamed pipeline where the operand is a select
 * expression or a sequence of items.
 *
 */
public abstract class TransmissionAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * A watch is offered only for an incremental posture outside grouping; null tells the caller
     * that no transmission watch applies.
     */
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        Posture posture = getExpression().getPosture();
        if (posture.isIncremental() && !forGrouping) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return makeTransmissionFlow(watchManager, getExpression(), out, context);
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Construct a transmission flow for an XPath expression.
     * @param watchManager the watch manager
     * @param exp the expression to be evaluated
     * @param out the result destination for the filter, apply-templates, etc.
     * @param context the XPathContext
     * @return a trigger that feeds the items selected by the expression into the item feed
     * @throws XPathException if an error occurs
     */

    public Trigger makeTransmissionFlow(WatchManager watchManager,
                                        Expression exp, Feed out, XPathContext context)
            throws XPathException {

        // Find the Operand corresponding to the selection expression (usually there
        // is only one)
        Expression select = null;
        // The preferred selection is a consuming operand with the same focus, since that operand
        // is the one reading the stream.
        for (Operand o : exp.operands()) {
            if (o.getChildExpression().getSweep() == Sweep.CONSUMING && o.hasSameFocus()) {
                select = o.getChildExpression();
                break;
            }
        }
        if (select == null) {
            // Fallback: a same-focus operand whose usage is transmission.
            for (Operand o : exp.operands()) {
                if (o.hasSameFocus() && o.getUsage() == OperandUsage.TRANSMISSION) {
                    select = o.getChildExpression();
                    break;
                }
            }
        }
        if (select == null) {
            // With neither kind of operand there is no stream to feed from, so static error
            // SXST0067 is raised.
            throw new XPathException("No transmission watch for " + exp.toShortString(), "SXST0067", exp.getLocation());
        }
        Pattern streamingPattern = select.toStreamingPattern(context.getConfiguration());

        Feed fw = makeItemFeed(watchManager, out, context);
        // A pattern lets the trigger match nodes directly and hand them to this expression's feed.
        if (streamingPattern != null) {
            // The selection can be evaluated without an adjunct
            return new Trigger(streamingPattern, fw);

        } else {
            // Otherwise the selection's own adjunct builds the flow with this feed as its output,
            // so nested transmissions chain one feed inside another.
            StreamingAdjunct sa = Expression.makeStreamingAdjunct(getConfiguration(), select);
            if (sa instanceof TransmissionAdjunct) {
                return ((TransmissionAdjunct)sa).makeTransmissionFlow(watchManager, select, fw, context);
            } else {
                throw new XPathException("No transmission filter available for " + select.toShortString(), "SXST0067", exp.getLocation());
            }
        }
    }

}

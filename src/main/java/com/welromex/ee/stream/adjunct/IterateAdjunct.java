package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.IterateAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.IterateInstr;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * A IterateAdjunct is an adjunct to the representation of an xsl:iterate 
 * for use in streamed evaluation
 */
public class IterateAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * Compute the sweep of the expression.
     *
     * @param allowExtensions true if saxon extensions permitted
     * @param contextItemType the type of the context item
     * @param reasons         if streaming is not possible, this buffer is used to return the reasons (in English)
     * @return PostureAndSweep representing the static and dynamic properties of the expression.
     */

    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextItemType, List<String> reasons) {
        IterateInstr exp = (IterateInstr)getExpression();

        // The xsl:param initial values are computed before any item is read, so they must not move
        // the stream.
        PostureAndSweep initiallyPS = exp.getInitiallyExp().getStreamability(allowExtensions, contextItemType, reasons);
        if (initiallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:param initializer is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // On-completion runs after the last item has gone by, so it cannot read the stream either.
        PostureAndSweep finallyPS = exp.getOnCompletion().getStreamability(allowExtensions, contextItemType, reasons);
        if (finallyPS.getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The xsl:on-completion expression is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // The remaining checks are the same as for xsl:for-each.
        return ForEachAdjunct.getStreamability(exp, allowExtensions, contextItemType, reasons);

    }

    /**
     * Make a WatchMaker for this expression
     *
     * @param forGrouping true if the WatchMaker is being made in preparation for streaming to
     * be performed in a grouping context
     * @return the WatchMaker for this expression
     * @throws XPathException if a streaming watch cannot be made
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        final Expression select = ((IterateInstr)getExpression()).getSelectExpression();
        final Expression action = ((IterateInstr)getExpression()).getActionExpression();
        Configuration config = getConfiguration();

        // No watch is made for a grounded population; makeItemFeed handles that case.
        if (select.getPosture() == Posture.GROUNDED) {
            return null;  // use overridden makeItemFeed() method instead
        }

        Inversion body = null;
        // Only a consuming body is inverted. Otherwise a null inversion is passed to setInversion.
        if (action.getSweep() == Sweep.CONSUMING) {
            body = Inversion.invertExpression(action, false);
        }
        final Inversion actionInversion = body;

        final Pattern selection =
                StreamingPatternMaker.makeStreamingPattern(select, config, null);
        // Used only when the select cannot be turned into a pattern, and then it must be a
        // TransmissionAdjunct.
        final StreamingAdjunct sa = Expression.makeStreamingAdjunct(config, select);
        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {

                IterateAction actor = new IterateAction(watchManager, getExpression(), out, context);
                actor.setInversion(actionInversion);
                if (selection != null) {
                    return new Trigger(selection, actor);
                } else {
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                }
            }
        };
    }

    /**
     * Make a feed for this expression to handle an action watch.
     *
     * @param watchManager manager for managing collections of watches, needed by some implementations of Feed
     * @param out output feed
     * @param context      the runtime evaluation context, used for expressions that are implemented by interpretation
     * @return the feed
     * @throws XPathException dynamic error
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // Unlike the watch path, this feed is given no action inversion.
        return new IterateAction(watchManager, getExpression(), out, context);
    }

}

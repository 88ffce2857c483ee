/*
 * Applies the xsl:for-each streamability rules, which the public static method also serves for
 * xsl:iterate and xsl:for-each-group. At run time the feed evaluates the action once for each
 * selected item, with that item and its position as the context. When the action consumes its
 * context, the action is instead inverted into a watch anchored at each selected node, and the
 * watch manager drives it as the node's content streams in.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.IterateInstr;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Streaming adjunct for xsl:for-each. With a grounded selection the general rules apply. With a
 * striding selection, the action is analysed with the selected nodes as context; it may consume
 * each of them, since they do not overlap. For each selected node the feed evaluates a motionless
 * action at once, and sets up the watches of a consuming action, anchored at the node.
 */
public class ForEachAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        return getStreamability(getExpression(), allowExtensions, contextInfo, reasons);
    }

    /**
     * Any expression that is neither ForEach nor IterateInstr is cast to ForEachGroup, so other
     * kinds of expression must not reach this method.
     */
    private static Expression select(Expression exp) {
        return exp instanceof ForEach ? ((ForEach) exp).getSelectExpression()
                : exp instanceof IterateInstr ? ((IterateInstr) exp).getSelectExpression() : ((ForEachGroup) exp).getSelectExpression();
    }

    private static Expression action(Expression exp) {
        return exp instanceof ForEach ? ((ForEach) exp).getActionExpression()
                : exp instanceof IterateInstr ? ((IterateInstr) exp).getActionExpression() : ((ForEachGroup) exp).getActionExpression();
    }

    /**
     * The rules of xsl:for-each, for it and for the instructions that select and act as it does (xsl:iterate,
     * xsl:for-each-group).
     */
    public static PostureAndSweep getStreamability(Expression exp, boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        Expression select = select(exp);
        Expression action = action(exp);
        PostureAndSweep s = select.getStreamability(allowExtensions, contextInfo, reasons);
        // A grounded selection does not move through the stream, so the general rules over all
        // operands decide the result.
        if (s.getPosture() == Posture.GROUNDED) {
            return Streamability.generalStreamabilityRules(exp, exp.operands(), allowExtensions, contextInfo, reasons);
        } else if (s.getPosture() == Posture.ROAMING || s.getSweep() == Sweep.FREE_RANGING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // The action is analysed with the selection's item type as its context, so a consuming
        // action is judged against the selected nodes and not against the outer context.
        PostureAndSweep a = action.getStreamability(
                allowExtensions, new ContextItemStaticInfo(select.getItemType(), false, select), reasons);
        if (a.getPosture() == Posture.ROAMING || a.getSweep() == Sweep.FREE_RANGING) {
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        Sweep sweep = Sweep.wider(s.getSweep(), a.getSweep());
        // Examples: a striding selection with a grounded consuming action gives GROUNDED and
        // CONSUMING. A crawling selection with a grounded motionless action gives GROUNDED and the
        // selection's sweep.
        if (a.getPosture() == Posture.GROUNDED && (s.getPosture() == Posture.STRIDING || a.getSweep() == Sweep.MOTIONLESS)) {
            return new PostureAndSweep(Posture.GROUNDED, sweep);
        } else if (s.getPosture() == Posture.STRIDING) {
            return new PostureAndSweep(a.getPosture(), sweep);
        }
        // Reached when a crawling or climbing selection meets an action that consumes or is not
        // grounded. Example: a crawling selection whose action reads the subtree records this
        // reason and returns roaming.
        if (reasons != null) {
            reasons.add("The action of " + exp.toShortString() + " reads the subtrees of nodes selected in "
                    + s.getPosture() + " posture (line " + exp.getLocation().getLineNumber() + ")");
        }
        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
    }

    /** The inversion of the action where it consumes the nodes selected (or grouped), else null. */
    protected Inversion getActionInversion(boolean forGrouping) throws XPathException {
        Expression action = action(getExpression());
        // A motionless action yields null here, and the feed then evaluates it directly for each
        // item.
        return action.getSweep() == Sweep.CONSUMING ? Inversion.invertExpression(action, forGrouping) : null;
    }

    public Feed makeItemFeed(final WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        final Expression action = action(getExpression());
        // Computed once per feed and shared by every selected node; the feed's behaviour depends
        // on whether this is null.
        final Inversion inversion = getActionInversion(false);
        return new ItemFeed(getExpression(), out, context) {
            // Shared by both paths, so positions run 1, 2, 3 across all selected items in arrival
            // order.
            private int position;

            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // Without an inversion the node is handled like any other item, and the action is
                // evaluated at once.
                if (inversion == null) {
                    processItem(node);
                } else {
                    // Each node gets its own minor context, so the watches of different nodes do
                    // not share a current item or position.
                    XPathContext c = getContext().newMinorContext();
                    c.setCurrentIterator(new ManualIterator(node, ++position));
                    watchManager.addWatch(inversion.getWatch(watchManager, new NoOpenOrCloseFeed(getResult(), c), c));
                }
                // No receiver is returned for the node's content; any consuming work on it is done
                // by the watch added above.
                return null;
            }

            public void processItem(Item item) throws XPathException {
                XPathContext c = getContext().newMinorContext();
                // Example: the third selected item is evaluated with position 3, unless earlier
                // nodes went through the watch path, which uses the same counter.
                c.setCurrentIterator(new ManualIterator(item, ++position));
                processItems(action.iterate(c), getResult());
            }
        };
    }
}

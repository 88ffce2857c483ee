/*
 * Checks whether a Fork expression can be streamed and builds the watch that runs all of its
 * branches over one streamed node. getWatchMaker first computes one inversion per consuming
 * branch, and ForkFeed later looks these up by branch index. When the anchored parent node starts,
 * each branch writes into its own SequenceOutputter buffer: consuming branches through inverted
 * watches fed by the stream, the others by direct evaluation. When the node ends, the buffers are
 * passed to the output feed in branch order, so one branch's output never interleaves with
 * another's.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.Fork;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.XPathException;

public class ForkAdjunct extends StreamingAdjunct {

    /**
     * One slot per operand, in operand order; null for branches that are not consuming. It is
     * filled on the first getWatchMaker call and reused after that.
     */
    private Inversion[] actionInversions;

    /**
     * Compute the sweep of the expression. Most expressions are MOTIONLESS, but there are a few special cases
     * @param allowExtensions true if saxon extensions permitted
     * @param contextInfo type information about the context item
     * @param reasons          if streaming is not possible, this buffer is used to return the reasons (in English)
     * @return PostureAndSweep representing the static and dynamic properties of the expression.
     */

    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions,
                                                ContextItemStaticInfo contextInfo,
                                                List<String> reasons) {
        Fork exp = (Fork)getExpression();
        // A fork with no branches reads nothing from the stream.
        if (exp.getSize() == 0) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        PostureAndSweep eccentric = null;
        for (Operand o : exp.operands()) {
            PostureAndSweep ps = o.getChildExpression().getStreamability(allowExtensions, contextInfo, reasons);
            // A single roaming or free-ranging branch makes the whole fork unstreamable.
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } if (ps.getPosture() == Posture.GROUNDED || ps.getSweep() == Sweep.MOTIONLESS) {
                // This point is reached when a branch is grounded or motionless. It is accepted
                // only if grounded, so a motionless branch with a non-grounded posture is
                // rejected.
                if (ps.getPosture() != Posture.GROUNDED) {
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            } else {
                // A branch that is neither grounded nor motionless returns streamed nodes. Only
                // one such branch is allowed, and its posture and sweep become the fork's result.
                if (eccentric != null) {
                    if (reasons != null) {
                        reasons.add("At most one branch of the xsl:fork may return streamed nodes");
                    }
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                } else {
                    eccentric = ps;
                }
            }

        }
        if (eccentric != null) {
            return eccentric;
        } else {
            // Every branch was grounded, so the result is grounded but consuming.
            return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
        }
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
        final Fork fork = (Fork) getExpression();
        // The inversions are computed once per adjunct, because each watch made later shares them.
        if (actionInversions == null) {
            actionInversions = new Inversion[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                // The index i follows the same operand order as ForkFeed's writers, so
                // actionInversions[i] matches writers[i].
                if (o.getChildExpression().getSweep() == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(o.getChildExpression(), false);
                } else {
                    actionInversions[i] = null;
                }
                i++;
            }
        }

        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // The anchor pattern starts ForkFeed on the node the watch is anchored at, so
                // startSelectedParentNode and endSelectedParentNode bracket that node.
                return new Trigger(AnchorPattern.getInstance(), new ForkFeed(getExpression(), out, context, watchManager));
            }
        };
    }

    private class ForkFeed extends ItemFeed {

        WatchManager watchManager;
        /**
         * One buffer per branch. It is replaced at each selected parent start and set to null at
         * its end.
         */
        SequenceOutputter[] writers;

        public ForkFeed(Expression exp, Feed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);

        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Fork fork = (Fork) getExpression();
            // Fresh buffers are made for each parent node, so results from an earlier node never
            // leak into a later one.
            writers = new SequenceOutputter[fork.getSize()];
            int i = 0;
            for (Operand o : fork.operands()) {
                SequenceOutputter writer = new SequenceOutputter(getPipelineConfiguration());
                writers[i] = writer;

                if (o.getChildExpression().getSweep() == Sweep.CONSUMING) {
                    // This feed collects a consuming branch's items into its buffer instead of
                    // forwarding them, and it reports failure to the enclosing ForkFeed.
                    // endSelectedParentNode then discards every branch's output.
                    ItemFeed feed = new ItemFeed(getResult(), getContext()) {

                        @Override
                        public void open(Terminator terminator) throws XPathException {
                            // no action
                        }

                        @Override
                        public void processItem(Item item) throws XPathException {
                            if (!hasFailed()) {
                                writer.append(item);
                            }
                        }

                        @Override
                        public void close() throws XPathException {
                            if (!hasFailed()) {
                                writer.close();    // close quietly - result will go later when next ancestor ends
                            }
                        }

                        @Override
                        public SequenceReceiver getReceiver() {
                            return writer;
                        }

                        @Override
                        public void setHasFailed() {
                            ForkFeed.this.setHasFailed();
                        }
                    };

                    // The CopyOfFeed wrapper applies to non-grounded branches, whose streamed
                    // results would otherwise be transient nodes held in the buffer.
                    if (o.getChildExpression().getPosture() != Posture.GROUNDED) {
                        // The action won't make a copy when it streams its output, so we need to copy it
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }

                    // Only consuming branches reach this line, so the matching inversion slot was
                    // filled in getWatchMaker.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()));
                } else {
                    // Non-consuming branches are evaluated at once, with output routed into their
                    // buffer by temporarily swapping the context receiver; the old receiver is put
                    // back afterwards.
                    SequenceReceiver saved = getContext().getReceiver();
                    getContext().setReceiver(writer);
                    o.getChildExpression().process(getContext());
                    getContext().setReceiver(saved);
                }
                i++;
            }
            // No receiver is returned, so the parent node's content events are not passed to this
            // feed.
            return null;
        }


        @Override
        public void processItem(Item item) throws XPathException {
            // ForkFeed works only through parent-node start and end events; items are never
            // delivered to it one by one.
            throw new UnsupportedOperationException();
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // The buffers are flushed in branch order: with two branches yielding (a, b) and (c),
            // the output receives a, b, c, and is then closed.
            if (!hasFailed()) {
                Feed out = getResult();
                for (SequenceOutputter writer : writers) {
                    for (Item it : writer.getList()) {
                        out.processItem(it);
                    }
                }
                out.close();
            }
            // Dropping the buffers frees the memory held for this node until the next parent node
            // starts.
            writers = null;
        }

        @Override
        public void close() throws XPathException {
            // no action
        }
    }
}

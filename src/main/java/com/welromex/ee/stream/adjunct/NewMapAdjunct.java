/*
 * Provides streaming support for a map constructor called as an integrated function whose argument
 * is a block of map-entry calls. Streamability comes from the entries: grounded entries are
 * ignored, at most one entry may be non-grounded and consuming, and anything else makes the whole
 * expression roaming and free-ranging. At watch time a forking feed evaluates non-consuming
 * entries at once and registers a separate inverted watch for each consuming entry. All of these
 * merge every map they deliver into one shared HashTrieMap, which is emitted when the selected
 * parent node ends. A simpler feed merges map items handed to it directly.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapEntry;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;

public class NewMapAdjunct extends StreamingAdjunct implements FeedMaker {
    /**
     * One slot per block child, in operand order; a slot holds the inversion for a consuming child
     * and null for any other. Filled on the first getWatchMaker call and reused afterwards.
     */
    private Inversion[] actionInversions;

    public NewMapAdjunct() {
    }

    /**
     * @param allowExtensions if true then extension rules should be applied
     * @param contextInfo     information about the context item
     * @param reasons         a list to which will be added reasons (expressed as messages)
     *                        why the expression is considered non-streamable
     * @return the posture and sweep of the expression
     */
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        IntegratedFunctionCall exp = (IntegratedFunctionCall) getExpression();
        // Compute the intrinsic streamability of the component parts
        Expression block = exp.getArg(0);
        // Any other argument shape, like any child other than a map-entry call below, falls back
        // to the inherited rules.
        if (!(block instanceof Block)) {
            return super.computeStreamability(allowExtensions, contextInfo, reasons);
        }

        Operand[] children = ((Block) block).getOperanda();
        if (children.length == 0) {
            // An empty block builds an empty map without reading the stream.
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        PostureAndSweep eccentric = null;
        for (Operand o : children) {
            Expression e = o.getChildExpression();
            if (!(e instanceof IntegratedFunctionCall && ((IntegratedFunctionCall) e).getFunctionName().equals(MapEntry.FUNCTION_NAME))) {
                return super.computeStreamability(allowExtensions, contextInfo, reasons);
            }
            // Entries are judged one at a time; the loop ends with ROAMING_AND_FREE_RANGING at the
            // first entry that is roaming or free-ranging, non-grounded yet motionless, or a
            // second non-grounded consuming entry. Each such return also records that result on
            // the block.
            PostureAndSweep ps = e.getStreamability(allowExtensions, contextInfo, reasons);

            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                ((Block) block).setPostureAndSweep(PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else if (ps.getPosture() == Posture.GROUNDED) {
                // no action
            } else if (ps.getSweep() == Sweep.MOTIONLESS) {
                ((Block) block).setPostureAndSweep(PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else if (eccentric != null) {
                reasons.add("At most one branch of the xsl:fork may return streamed nodes");
                ((Block) block).setPostureAndSweep(PostureAndSweep.ROAMING_AND_FREE_RANGING);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            } else {
                // The first non-grounded entry that passes the checks above is remembered; a later
                // one takes the branch just before this.
                eccentric = ps;
            }
        }
        // Example: one entry GROUNDED and one non-grounded with sweep CONSUMING leaves eccentric
        // set to the second, so the block and the whole expression take that entry's posture and
        // sweep.
        if (eccentric != null) {
            ((Block) block).setPostureAndSweep(eccentric);
            return eccentric;
        }
        // Reached only when every entry is grounded; the result is grounded and consuming even
        // when every entry is motionless.
        PostureAndSweep ps = new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
        ((Block) block).setPostureAndSweep(ps);
        return ps;
    }

    /**
     * Casts the argument to Block; it is reached only through the forking feed, which is built
     * only after getWatchMaker confirmed the Block shape.
     */
    private Operand[] getChildren() {
        IntegratedFunctionCall exp = (IntegratedFunctionCall) getExpression();
        Expression arg = exp.getArg(0);
        return ((Block) arg).getOperanda();
    }

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        IntegratedFunctionCall exp = (IntegratedFunctionCall) getExpression();
        Expression block = exp.getArg(0);
        if (!(block instanceof Block)) {
            return super.getWatchMaker(forGrouping);
        }

        // First prepare all the inversions (unless done before)

        Operand[] actions = getChildren();
        // Inversions depend only on the expression tree, so they are built once and indexed to
        // match getChildren for every later feed.
        if (actionInversions == null) {
            actionInversions = new Inversion[actions.length];
            for (int i = 0; i < actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (action.getSweep() == Sweep.CONSUMING) {
                    actionInversions[i] = Inversion.invertExpression(action, false);
                } else {
                    actionInversions[i] = null;
                }
            }
        }

        // Now construct the watches

        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // Each watch made gets its own NewMapForkingFeed and therefore its own result map,
                // fired through the anchor pattern.
                return new Trigger(AnchorPattern.getInstance(), new NewMapForkingFeed(getExpression(), out, context, watchManager));
            }
        };
    }

    /**
     * FeedMaker path: map items delivered by an upstream feed are merged by NewMapSimpleFeed
     * instead of the forking feed.
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new NewMapSimpleFeed(getExpression(), out, context);
    }

    private class NewMapForkingFeed extends ItemFeed {
        WatchManager watchManager;
        /**
         * Accumulates entries from all branches; created on open, reassigned on each addEntry
         * because that call returns a new map, and cleared when the selected parent node ends.
         */
        HashTrieMap resultMap;

        public NewMapForkingFeed(Expression exp, Feed result, XPathContext context, WatchManager watchManager) {
            super(exp, result, context);
            this.watchManager = watchManager;
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap(getContext());
        }


        /**
         * Children are handled in block order. Each consuming child gets a branch feed plus a
         * watch from its cached inversion, so its entries arrive later as the subtree streams.
         * Every other child is evaluated at once against the current context and merged
         * immediately.
         */
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Operand[] actions = getChildren();
            for (int i = 0; i < actions.length; i++) {
                Expression action = actions[i].getChildExpression();
                if (action.getSweep() == Sweep.CONSUMING) {
                    ItemFeed feed = new ItemFeed(getResult(), getContext()) {
                        // Open and close do nothing, so a branch neither resets the shared map nor
                        // emits output; only the enclosing feed does either.
                        public void open(Terminator terminator) throws XPathException {
                            // no action
                        }

                        public void processItem(Item item) throws XPathException {
                            MapItem sm = (MapItem) item;
                            for (KeyValuePair pair : sm) {
                                // A key already present from any branch raises XTDE3365 through
                                // dynamicError rather than being overwritten.
                                if (resultMap.get(pair.key) != null) {
                                    XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                                    dynamicError(err);
                                } else {
                                    resultMap = resultMap.addEntry(pair.key, pair.value);
                                }
                            }
                        }

                        public void close() throws XPathException {
                            // no action
                        }

                        public void setHasFailed() {
                            // A failure in any branch marks the enclosing feed as failed, so
                            // endSelectedParentNode then emits nothing.
                            NewMapForkingFeed.this.setHasFailed();
                        }
                    };

                    // Non-grounded branch results pass through a CopyOfFeed before reaching the
                    // merging feed.
                    if (action.getPosture() != Posture.GROUNDED) {
                        feed = new CopyOfFeed(watchManager, feed, getContext());
                    }

                    // actionInversions[i] is non-null here because the slots were filled for
                    // exactly the children whose sweep is consuming.
                    watchManager.addWatch(actionInversions[i].getWatch(watchManager, feed, getContext()));
                } else {
                    // The cast requires each non-consuming child to evaluate to a single map item.
                    MapItem sm = (MapItem) action.evaluateItem(getContext());
                    for (KeyValuePair pair : sm) {
                        if (resultMap.get(pair.key) != null) {
                            XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                            dynamicError(err);
                        } else {
                            resultMap = resultMap.addEntry(pair.key, pair.value);
                        }
                    }
                }
            }
            return null;
        }

        public void processItem(Item item) throws XPathException {
            // Items never come in directly; entries arrive through the branch feeds and the
            // immediate evaluation above.
            throw new UnsupportedOperationException();
        }

        /**
         * At the end of the selected parent node the merged map is sent downstream and the result
         * closed, unless a failure was recorded; either way the map is dropped.
         */
        public void endSelectedParentNode(Location locationId) throws XPathException {
            if (!hasFailed()) {
                final Feed out = getResult();
                out.processItem(resultMap);
                out.close();
            }
            resultMap = null;
        }

        /**
         * Output has already been produced in endSelectedParentNode.
         */
        public void close() throws XPathException {
            // no action
        }


    }

    private class NewMapSimpleFeed extends ItemFeed {
        HashTrieMap resultMap;

        public NewMapSimpleFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            resultMap = new HashTrieMap(getContext());
        }

        public void processItem(Item item) throws XPathException {
            if (item instanceof MapItem) {
                MapItem sm = (MapItem) item;
                for (KeyValuePair pair : sm) {
                    // initialPut returns true when the key was already present, which is raised as
                    // XTDE3365.
                    boolean existing = resultMap.initialPut(pair.key, pair.value);
                    if (existing) {
                        XPathException err = new XPathException("Duplicate key value in map: " + Err.depict(pair.key), "XTDE3365");
                        dynamicError(err);
                    }
                }
            } else {
                // Any item that is not a map is reported as XPTY0004 and flagged as a type error.
                XPathException err = new XPathException("Argument to map constructor contains an item that is not a map", "XPTY0004");
                err.setIsTypeError(true);
                dynamicError(err);
            }
        }

        /**
         * Close the feed, passing the constructed map to the result feed unless processing has failed.
         *
         * @throws XPathException
         *          if sent by the receiver
         */

        public void close() throws XPathException {
            if (!hasFailed()) {
                final Feed out = getResult();
                out.processItem(resultMap);
                out.close();
            }
            // The map is dropped after close, so open must run again before the feed is reused.
            resultMap = null;
        }

    }
}

package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.MotionlessFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.ConditionalPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.BooleanValue;

/**
 * Adjunct for a Choose expression, used in a streaming scenario.
 * If all the conditions are motionless, the condition that is true identifies the one
 * action to be taken, and that action is watched.
 */
public class ChooseAdjunct extends TransmissionAdjunct {

    /**
     * if true, all the conditions are motionless
     */
    Boolean conditionIsMotionless = null;

    /**
     * If (and only if) the condition is motionless, there may be a consuming action.
     * Inversions of consuming action expressions by condition number, may be null
     * or contain null entries (if one or more actions is motionless)
     */
    Inversion[] actionInversions;

    /**
     * Set the expression to which this adjunct is attached.
     *
     * @param expression the expression, a Choose by assumption
     */
    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        // There is one slot per branch. Slots are filled lazily when a consuming action is first
        // watched.
        actionInversions = new Inversion[((Choose) getExpression()).size()];

    }

    /**
     * The answer is cached on the first call and never recomputed. Only a CONSUMING sweep makes it
     * false; any other sweep counts as motionless here.
     */
    private boolean isConditionMotionless() {
        if (conditionIsMotionless == null) {
            conditionIsMotionless = true;
            for (Operand o : ((Choose)getExpression()).conditions()) {
                if (o.getChildExpression().getSweep() == Sweep.CONSUMING) {
                    conditionIsMotionless = false;
                    break;
                }
            }
        }
        return conditionIsMotionless;
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        Choose exp = (Choose) getExpression();
        if (isConditionMotionless()) {
            // A conditional pattern can be built only if every action
            // has a streaming pattern of its own.
            Expression[] conditions = new Expression[exp.getNumberOfConditions()];
            Pattern[] actions = new Pattern[exp.getNumberOfConditions()];
            // If any single action lacks a streaming pattern, no conditional pattern is built and
            // null is returned.
            for (int i = 0; i < exp.getNumberOfConditions(); i++) {
                actions[i] = exp.getAction(i).toStreamingPattern(config);
                if (actions[i] == null) {
                    return null;
                }
            }
            int i = 0;
            for (Operand o : exp.conditions()) {
                conditions[i++] = o.getChildExpression();
            }
            // The conditions and actions are parallel arrays, with index i pairing condition i
            // with action i.
            return new ConditionalPattern(conditions, actions);
        } else {
            return super.toStreamingPattern(config);
        }
    }


    /**
     * Return a WatchMaker object representing the functionality
     * of this streaming operation
     *
     * @param forGrouping this's value is ignored
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final Choose exp = (Choose) getExpression();
        if (isConditionMotionless()) {
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    // If the condition is motionless:
                    // * if none of the conditions are true, then the trigger matches nothing
                    // * if one of the conditions is true, and the action is motionless, its items are output directly
                    // * if the relevant action is consuming, the expression is watched, and propagates the flow from
                    //   the individual item found to the output.

                    out.open(new Terminator());
                    // Out has been opened once just above. All later output goes through this
                    // wrapper.
                    out = new NoOpenFeed(out, context);
                    for (int i = 0; i < exp.size(); i++) {
                        // Conditions are tested in order, and the first true one decides the
                        // branch. Later conditions are not evaluated.
                        if (exp.getCondition(i).effectiveBooleanValue(context)) {

                            Expression action = exp.getAction(i);
                            if (action.getSweep() != Sweep.CONSUMING) {

                                SequenceIterator iter = action.iterate(context);
                                Item it;
                                while ((it = iter.next()) != null) {
                                    out.processItem(it);
                                }
                                // A motionless action has already written all its items, so
                                // execution drops to the no-match trigger below.
                                break;
                            } else {
                                Inversion actionInversion = actionInversions[i];
                                if (actionInversion == null) {
                                    // Each branch is inverted at most once, and the inversion is
                                    // reused by later watches.
                                    actionInversion = Inversion.invertExpression(action, false);
                                    actionInversions[i] = actionInversion;
                                }
                                return actionInversion.getWatch(watchManager, out, context);
                            }
                        }
                    }
                    // An ErrorType node test matches no node. This trigger is returned when no
                    // condition is true, or when a motionless action has already produced its
                    // output.
                    return new Trigger(new NodeTestPattern(ErrorType.getInstance()), new ItemFeed(out, context) {

                        /**
                         * Handle a single item: nothing is done.
                         *
                         * @param item the item to be processed
                         * @throws XPathException
                         */
                        @Override
                        public void processItem(Item item) throws XPathException {
                        }
                    });
                }
            };
        }

        // The condition must be MOTIONLESS for a watcher to be constructed.
        return null;
    }


    @Override
    public Trigger makeTransmissionFlow(final WatchManager watchManager, Expression exp, Feed out, XPathContext context) throws XPathException {
        // When all conditions are motionless, the same watch used elsewhere serves as the
        // transmission flow.
        WatchMaker wm = getWatchMaker(false);
        if (wm != null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            Choose choose = (Choose) getExpression();
            // Only a consuming first condition is handled here. Every other case ends in the error
            // below.
            if (choose.getCondition(0).getSweep() == Sweep.CONSUMING) {
                // see if we can use a streaming pattern
                Expression select = choose.getCondition(0);
                Pattern selection = select.toStreamingPattern(context.getConfiguration());

                // This feed receives the boolean value of the first condition and selects the
                // branch.
                Feed fw = new FeedMakerForConsumingCondition().makeItemFeed(watchManager, out, context);
                if (selection != null) {
                    return new Trigger(selection, fw);
                } else {

                    // Without a pattern, the condition is inverted again on every call; nothing is
                    // cached here.
                    Inversion invertedCondition = Inversion.invertExpression(select, false);
                    return invertedCondition.getWatch(watchManager, fw, context);
                }
            }
            throw new XPathException("Choose expression too complex for streaming");
        }
    }


    /**
     * Create a feed that processes items by the operation of this expression, pushing the result,
     * if any, onto the supplied feed.
     *
     * @param out the feed for writing to the result of the xsl:choose
     * @throws net.sf.saxon.trans.XPathException
     *          if a failure is encountered
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The -1 argument is ignored by getFeedMaker.
        FeedMaker feedMaker = getFeedMaker(-1);
        return feedMaker.makeItemFeed(watchManager, out, context);
    }

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (isConditionMotionless()) {
            return new FeedMakerForMotionlessCondition();
        } else {
            return new FeedMakerForConsumingCondition();
        }
    }

    private class FeedMakerForMotionlessCondition implements FeedMaker {

        final Choose exp = (Choose) getExpression();

        /**
         * Create a feed for the action of the first condition that is true.
         *
         * @param out The destination for the items
         * @throws XPathException if a failure is encountered.
         */
        public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
            for (int i = 0; i < exp.size(); i++) {
                if (exp.getCondition(i).effectiveBooleanValue(context)) {
                    Expression action = exp.getAction(i);
                    if (action.getSweep() != Sweep.CONSUMING) {
                        return new MotionlessFeed(action, out, context);
                    } else {
                        StreamingAdjunct adj = Expression.makeStreamingAdjunct(context.getConfiguration(), action);
                        Watch watch = adj.getWatchMaker(false).makeWatch(watchManager, out, context);
                        // A consuming action is registered as a watch instead of being returned as
                        // a feed.
                        watchManager.addWatch(watch);
                        break;
                    }
                }
            }
            // Null is returned both after registering a watch and when no condition is true.
            return null;
        }
    }

    private class FeedMakerForConsumingCondition implements FeedMaker {

        final Choose exp = (Choose) getExpression();

        public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
            // get the behaviour for the consuming test expression
            Feed action = new ItemFeed(getExpression(), out, context) {
                @Override
                public void processItem(Item item) throws XPathException {
                    // This assumes the incoming item is a BooleanValue, the single result of the
                    // condition. Any other item type fails the cast.
                    boolean truth = ((BooleanValue) item).getBooleanValue();
                    Expression selectedAction = null;

                    // if the first test is false, find the first later test that is true
                    if (!truth) {
                        // The search starts at 1 because the value of condition 0 arrives as the
                        // item. Later conditions are evaluated directly in the current context.
                        for (int i = 1; i < exp.size(); i++) {
                            if (exp.getCondition(i).effectiveBooleanValue(getContext())) {
                                selectedAction = exp.getAction(i);
                                break;
                            }
                        }
                    } else {
                        selectedAction = exp.getAction(0);
                    }
                    // Iterate over the contained expression if any was selected
                    if (selectedAction != null) {
                        SequenceIterator iter = selectedAction.iterate(getContext());
                        processItems(iter, getResult());
                    }

                }
            };
            // Wraps the action so that the consuming condition's value reaches processItem as a
            // single boolean.
            return new BooleanFnAdjunct.BooleanFnFeed(getExpression(), action, context);
        }
    }
}

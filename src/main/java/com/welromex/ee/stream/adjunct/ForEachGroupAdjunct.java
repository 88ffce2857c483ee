package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachGroupAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * Streaming adjunct for xsl:for-each-group. A grounded population is grouped item by item in
 * GroupedGroundedFeed. A streamed population is supported only for group-adjacent,
 * group-starting-with and group-ending-with.
 */
public class ForEachGroupAdjunct extends ForEachAdjunct {

    /**
     * Ask whether the expression can be streamed
     *
     * @param allowExtensions true if saxon extensions permitted
     * @param contextItemType the type of the context item
     * @param reasons         if streaming is not possible, this buffer is used to return the reasons (in English)
     * @return PostureAndSweep representing the static and dynamic properties of the expression.
     */

    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextItemType, List<String> reasons) {
        ForEachGroup exp = (ForEachGroup)getExpression();
        Expression select = exp.getSelectExpression();
        Expression action = exp.getActionExpression();
        Expression key = exp.getGroupingKey();
        int algorithm = exp.getAlgorithm();
        PostureAndSweep ps = select.getStreamability(allowExtensions, contextItemType, reasons);
        // When the population is already grounded, no streamed input is consumed while grouping,
        // so the plain for-each rules decide.
        if (ps.getPosture() == Posture.GROUNDED) {
            return super.computeStreamability(allowExtensions, contextItemType, reasons);
        }
        // A group-by group can collect items from anywhere in the population, so it is never
        // streamed here.
        if (algorithm == ForEachGroup.GROUP_BY) {
            if (reasons != null) {
                reasons.add("The " + "xsl:for-each-group instruction has an @group-by attribute");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // The key is evaluated once per item as it goes past, so it must not move. Reasons are not
        // collected for the key; only this summary message is reported.
        if (algorithm == ForEachGroup.GROUP_ADJACENT &&
                key.getStreamability(allowExtensions, contextItemType, null).getSweep() != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("The group-adjacent expression is not motionless");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (algorithm == ForEachGroup.GROUP_STARTING || algorithm == ForEachGroup.GROUP_ENDING) {
            // For starting-with and ending-with the grouping key operand is a Pattern, which is
            // why this cast is made.
            Pattern pattern = (Pattern)key;
            if (!pattern.isMotionless(allowExtensions)) {
                if (reasons != null) {
                    String s = algorithm == ForEachGroup.GROUP_STARTING ? "starting-with" : "ending-with";
                    reasons.add("The " + s + " pattern is not motionless");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
        }
        // Sorting groups needs every group before the first can be output, which a single pass
        // cannot provide.
        if (select instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Groups cannot be sorted when streaming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The return value is not used; the posture and sweep read from the action below come from
        // this call. The result takes the action's posture and the wider of the select and action
        // sweeps.
        action.getStreamability(allowExtensions, contextItemType, reasons);
        return new PostureAndSweep(action.getPosture(),
                Sweep.wider(select.getSweep(), action.getSweep()));
    }

    /**
     * Make a WatchMaker for this expression
     *
     * @param forGrouping true if the WatchMaker is being made in preparation for streaming to
     * be performed in a grouping context
     * @return the WatchMaker for this expression
     * @throws net.sf.saxon.trans.XPathException
     *
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        final Expression select = ((ForEachGroup)getExpression()).getSelectExpression();

        // No watch is made for a grounded population; makeItemFeed handles that case.
        if (select.getPosture() == Posture.GROUNDED) {
            return null;  // use overridden makeItemFeed() method instead
        }
        // This is null when the select cannot be turned into a pattern. In that case the select's
        // own adjunct must be a TransmissionAdjunct, which makeWatch casts it to.
        final Pattern selection =
            StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = Expression.makeStreamingAdjunct(config, select);
        // Computed once here and shared by every watch this WatchMaker creates.
        final Inversion actionInversion = getActionInversion(true);

        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                ForEachGroupAction actor = new ForEachGroupAction(watchManager, (ForEachGroup)getExpression(), out, context);
                if (actionInversion != null) {
                    actor.setInversion(actionInversion);
                }
                if (selection != null) {
                    return new Trigger(selection, actor);
                } else {
                    return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
                }
            }
        };
    }

    /**
     * Make a feed for this expression to feed items to an action expression.
     *
     * @param watchManager manager for managing collections of watches, needed by some implementations of Feed
     * @param out output feed
     * @param context      the runtime evaluation context, used for expressions that are implemented by interpretation
     * @return the feed
     * @throws XPathException dynamic error
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        ForEachGroup instruction = (ForEachGroup)getExpression();
        // The minor context carries a ManualIterator that processItem advances. Through it the
        // boundary tester sees the population's context item and position.
        if (instruction.getSelectExpression().getPosture() == Posture.GROUNDED) {
            XPathContext actionContext = context.newMinorContext();
            ManualIterator actionIter = new ManualIterator();
            actionContext.setCurrentIterator(actionIter);
            return new GroupedGroundedFeed(instruction, out, actionContext);
        } else {
            final Inversion actionInversion = getActionInversion(true);
            ForEachGroupAction actor = new ForEachGroupAction(watchManager, instruction, out, context);
            if (actionInversion != null) {
                actor.setInversion(actionInversion);
            }
            return actor;
        }
    }

    /**
     * Make a helper class to compute group boundaries in a streamed document
     * @param instruction the instruction (for getting information about the algorithm and grouping key)
     * @param populationContext the context of the population iterator (needed for grouping key). This
     * context must correctly reflect the position() and context item dynamic properties of the population.
     * @return a concrete subclass according to the required algorithm.
     */

    public static GroupBoundaryTester makeBoundaryTester(final ForEachGroup instruction,
                                                          final XPathContext populationContext) {
        int algorithm = instruction.getAlgorithm();
        if (algorithm == ForEachGroup.GROUP_ADJACENT) {
            return new GroupAdjacentTester(instruction, populationContext);
        } else if (algorithm == ForEachGroup.GROUP_STARTING) {
            return new GroupStartingTester(instruction, populationContext);
        } else if (algorithm == ForEachGroup.GROUP_ENDING) {
            return new GroupEndingTester(instruction, populationContext);
        } else {
            // Any other algorithm, including group-by, has no boundary tester.
            throw new AssertionError("Unsupported grouping algorithm for streaming");
        }

    }

    /**
     * Item Feed used for grouping a non-streamed population; this is essentially a
     * glorified ManualGroupIterator
     */

    private static class GroupedGroundedFeed extends ItemFeed {

        public GroupedGroundedFeed(ForEachGroup instruction, Feed result, XPathContext context) {
            super(instruction, result, context);
            // The tester shares this context, so it reads whatever item and position processItem
            // has just set.
            boundaryTester = ForEachGroupAdjunct.makeBoundaryTester(instruction, context);
        }

        private List<Item> currentGroup = new ArrayList<Item>();
        private int currentGroupStartPosition;
        private GroupBoundaryTester boundaryTester;
        private AtomicSequence currentGroupingKey;

        @Override
        public void processItem(Item item) throws XPathException {
            // increment the position in the population
            ManualIterator popIter = (ManualIterator)getContext().getCurrentIterator();
            // This must happen before notifyItem, because the tester evaluates the key or pattern
            // against the current item.
            popIter.setContextItem(item);
            popIter.incrementPosition();
            // Call the group boundary tester
            boolean startNewGroup = boundaryTester.notifyItem();
            // The finished group is flushed before the list is cleared. If the list is still
            // empty, nothing is emitted.
            if (startNewGroup) {
                // we've reached the first item of a group after the first
                processCompletedGroup();
                currentGroup.clear();
                currentGroupStartPosition = popIter.position();
                // A grouping key is kept only for group-adjacent; for the other algorithms it
                // stays null.
                if (boundaryTester instanceof GroupAdjacentTester) {
                    currentGroupingKey = ((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey();
                }
            }
            // Added after any flush, so the item belongs to the group it starts.
            currentGroup.add(item);
        }

        @Override
        public void close() throws XPathException {
            // Emits the last group. For an empty population nothing is emitted.
            processCompletedGroup();
        }

        private void processCompletedGroup() throws XPathException {
            if (!currentGroup.isEmpty()) {
                Sequence group = SequenceExtent.makeSequenceExtent(currentGroup);
                XPathContextMajor groupContext = getContext().newContext();
                // Inside the action, the context item is the group's first item and the position
                // is where the group started in the population.
                ManualIterator popIter = new ManualIterator(currentGroup.get(0), currentGroupStartPosition);
                groupContext.setCurrentIterator(popIter);
                // current-group() and current-grouping-key() in the action are answered from this
                // iterator.
                ManualGroupIterator gi = new ManualGroupIterator(currentGroup.get(0), 1);
                gi.setCurrentGroup(group);
                gi.setCurrentGroupingKey(currentGroupingKey);
                groupContext.setCurrentGroupIterator(gi);
                groupContext.setReceiver(ComplexContentOutputter.makeComplexContentReceiver(
                        getReceiver(), null));
                ((ForEachGroup)getExpression()).getActionExpression().process(groupContext);
            }
        }
    }

}

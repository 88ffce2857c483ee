/*
 * Streamed grouping. Selected nodes and other items both go through take, which moves a manual
 * iterator so the boundary tester can evaluate the grouping test with that item as focus. When the
 * tester reports a new group, the previous one is finished first. Either its inversion watch is
 * closed, or, when the action is evaluated directly, the action runs over the collected items. A
 * consuming action's watch lives from the group's first node until the group ends and is given
 * each node's start and end. close finishes the last group unless the feed has failed.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.ManualGroupIterator;
import com.welromex.ee.stream.adjunct.ForEachGroupAdjunct;
import com.welromex.ee.stream.adjunct.GroupAdjacentTester;
import com.welromex.ee.stream.adjunct.GroupBoundaryTester;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * The feed of xsl:for-each-group over a stream: each selected item is told to the boundary tester as it arrives;
 * when a group is complete (the next one starts, or the selection closes) the action is evaluated with its first
 * item as the focus and the group as the current group. Where the action consumes the nodes of the group, the
 * watch of its inversion is made when the group starts, fed each node of the group as it streams past, and closed
 * when the group is complete.
 */
public class ForEachGroupAction extends ItemFeed {

    private final WatchManager watchManager;
    /**
     * Null when the action is evaluated directly over the collected group rather than through
     * watches.
     */
    private Inversion inversion;
    /**
     * Minor context whose current iterator is population, so grouping expressions see the item
     * being taken as focus.
     */
    private XPathContext populationContext;
    private final ManualIterator population = new ManualIterator();
    private GroupBoundaryTester boundaryTester;
    private final List<Item> currentGroup = new ArrayList<Item>();
    /**
     * Position, in the whole population, of the group's first item, used as the position in the
     * group's focus.
     */
    private int currentGroupStartPosition;
    /**
     * Set only when the tester is a GroupAdjacentTester; other testers leave it at whatever it
     * last held.
     */
    private AtomicSequence currentGroupingKey;
    /**
     * Watch of the inversion for the group now open, or null when none has been made since the
     * last group ended.
     */
    private Watch groupWatch;

    public ForEachGroupAction(WatchManager watchManager, ForEachGroup instruction, Feed out, XPathContext context) {
        super(instruction, out, context);
        this.watchManager = watchManager;
    }

    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        populationContext = getContext().newMinorContext();
        populationContext.setCurrentIterator(population);
        // Made here and not in the constructor because it needs populationContext, which needs the
        // context set up by super.open.
        boundaryTester = ForEachGroupAdjunct.makeBoundaryTester((ForEachGroup) getExpression(), populationContext);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // The node joins the population before the watch is made, so a new group's context already
        // holds it as first item.
        take(node);
        if (inversion == null) {
            // A null Receiver tells the WatchManager it does not want this node's subtree events.
            return null;
        }
        if (groupWatch == null) {
            XPathContextMajor c = groupContext();
            // Made once per group, at its first node. Later nodes of the same group reuse it until
            // take finds a boundary and processCompletedGroup closes it.
            groupWatch = inversion.getWatch(watchManager, new NoOpenOrCloseFeed(getResult(), c), c);
            groupWatch.open(getTerminator());
        }
        return groupWatch.startSelectedParentNode(node, locationId);
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // With no inversion no watch is made, so the end of a node needs nothing.
        if (groupWatch != null) {
            groupWatch.endSelectedParentNode(locationId);
        }
    }

    public void processItem(Item item) throws XPathException {
        take(item);
    }

    private void take(Item item) throws XPathException {
        population.setContextItem(item);
        population.incrementPosition();
        // notifyItem returns true when this item starts a new group. The group so far is finished
        // and cleared before the item is added, so the item becomes the first of the new group.
        // For the very first item the list is empty, and processCompletedGroup does nothing unless
        // a watch is open.
        if (boundaryTester.notifyItem()) {
            processCompletedGroup();
            currentGroup.clear();
            currentGroupStartPosition = population.position();
            if (boundaryTester instanceof GroupAdjacentTester) {
                currentGroupingKey = ((GroupAdjacentTester) boundaryTester).getCurrentGroupingKey();
            }
        }
        currentGroup.add(item);
    }

    /** The focus of the action for the current group: its first item, the group and its key. */
    private XPathContextMajor groupContext() {
        // A fresh major context, so setting the current iterator and group iterator does not
        // disturb getContext for the groups still to come.
        XPathContextMajor c = getContext().newContext();
        ManualGroupIterator group = new ManualGroupIterator(currentGroup.get(0), currentGroupStartPosition);
        // The items are copied as they stand now, since currentGroup is cleared and reused when
        // the next group starts.
        group.setCurrentGroup(SequenceExtent.makeSequenceExtent(new ArrayList<Item>(currentGroup)));
        group.setCurrentGroupingKey(currentGroupingKey);
        c.setCurrentIterator(group);
        c.setCurrentGroupIterator(group);
        // The group's action writes to the same receiver as the context this feed was built with.
        c.setReceiver(getContext().getReceiver());
        return c;
    }

    private void processCompletedGroup() throws XPathException {
        // A consuming group is finished by closing its watch, which hands its results on to the
        // result feed.
        if (groupWatch != null) {
            groupWatch.close();
            groupWatch = null;
        } else if (!currentGroup.isEmpty() && inversion == null) {
            processItems(((ForEachGroup) getExpression()).getActionExpression().iterate(groupContext()), getResult());
        }
    }

    @Override
    public void close() throws XPathException {
        // After a failure the last group is dropped rather than evaluated, but the wrapped feed is
        // still closed.
        if (!hasFailed()) {
            processCompletedGroup();
        }
        super.close();
    }
}

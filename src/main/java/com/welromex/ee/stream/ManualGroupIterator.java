/*
 * A ManualIterator over one item at a given position that also answers the current-group
 * questions. The group and its key are not computed here: they stay null until the owning feed
 * sets them, and the getters return whatever was last set.
 */
package com.welromex.ee.stream;

import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * The focus of the action of xsl:for-each-group for one group found in a stream: its first item at its position, with
 * the group and its grouping key set by the feed that found it.
 */
public class ManualGroupIterator extends ManualIterator implements GroupIterator {

    /**
     * Replaced on each setCurrentGroup call; the iterator does not copy or check the sequence.
     */
    private Sequence currentGroup;
    private AtomicSequence currentGroupingKey;

    public ManualGroupIterator(Item item, int position) {
        super(item, position);
    }

    public void setCurrentGroup(Sequence group) {
        currentGroup = group;
    }

    public Sequence getCurrentGroup() {
        return currentGroup;
    }

    public void setCurrentGroupingKey(AtomicSequence key) {
        currentGroupingKey = key;
    }

    public AtomicSequence getCurrentGroupingKey() {
        return currentGroupingKey;
    }
}

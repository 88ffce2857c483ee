// Stand-in for the host engine's class net.sf.saxon.tree.iter.ArrayIterator: the items of a part of an array.
package net.sf.saxon.tree.iter;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.om.Item;

public class ArrayIterator implements UnfailingIterator, LastPositionFinder {

    private final Item[] items;
    private final int start;
    private final int end;
    private int index;

    public ArrayIterator(Item[] items, int start, int end) {
        this.items = items;
        this.start = start;
        this.end = end;
        index = start;
    }

    public Item next() {
        return index < end ? items[index++] : null;
    }

    public int getLength() {
        return end - start;
    }

    public int getProperties() {
        return LAST_POSITION_FINDER;
    }
}

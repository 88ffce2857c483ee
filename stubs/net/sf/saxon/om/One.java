// Stand-in for the host engine's class net.sf.saxon.om.One: a sequence of exactly one item.
package net.sf.saxon.om;

import net.sf.saxon.tree.iter.UnfailingIterator;

public class One<T extends Item> implements GroundedValue {

    private final T item;

    public One(T item) {
        this.item = item;
    }

    public Item itemAt(int n) {
        return item.itemAt(n);
    }

    public int getLength() {
        return 1;
    }

    public UnfailingIterator iterate() {
        return item.iterate();
    }
}

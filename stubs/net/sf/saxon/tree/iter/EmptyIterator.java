// Stand-in for the host engine's class net.sf.saxon.tree.iter.EmptyIterator: the iterator over no items.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class EmptyIterator implements SequenceIterator {

    private static final EmptyIterator INSTANCE = new EmptyIterator();

    public static EmptyIterator getInstance() {
        return INSTANCE;
    }

    public Item next() {
        return null;
    }
}

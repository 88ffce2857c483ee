// Stand-in for the host engine's class net.sf.saxon.tree.iter.ManualIterator: a focus of one item at a given position.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;

public class ManualIterator implements UnfailingIterator, FocusIterator {

    private Item item;
    private int position;
    private boolean done;

    /** A focus whose item is set later. */
    public ManualIterator() {
        this(null, 0);
    }

    public ManualIterator(Item item) {
        this(item, 1);
    }

    public ManualIterator(Item item, int position) {
        this.item = item;
        this.position = position;
    }

    public void setContextItem(Item item) {
        this.item = item;
    }

    public void incrementPosition() {
        position++;
    }

    public Item current() {
        return item;
    }

    public int position() {
        return position;
    }

    public Item next() {
        Item next = done ? null : item;
        done = true;
        return next;
    }
}

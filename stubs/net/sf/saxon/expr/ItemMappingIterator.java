// Stand-in for the host engine's class net.sf.saxon.expr.ItemMappingIterator: maps each item of a sequence to
// at most one item.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class ItemMappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final ItemMappingFunction action;

    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action) {
        this.base = base;
        this.action = action;
    }

    /** oneToOne says that no item maps to null; the stand-in needs no such hint. */
    public ItemMappingIterator(SequenceIterator base, ItemMappingFunction action, boolean oneToOne) {
        this(base, action);
    }

    public Item next() throws XPathException {
        for (Item item; (item = base.next()) != null; ) {
            Item mapped = action.mapItem(item);
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }
}

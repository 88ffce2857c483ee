// Stand-in for the host engine's class net.sf.saxon.expr.sort.DocumentOrderIterator: the nodes of a sequence in
// document order, without duplicates.
package net.sf.saxon.expr.sort;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class DocumentOrderIterator implements SequenceIterator {

    private final SequenceIterator sorted;

    public DocumentOrderIterator(SequenceIterator base, ItemOrderComparer comparer) throws XPathException {
        List<Item> items = new ArrayList<Item>();
        for (Item item; (item = base.next()) != null; ) {
            items.add(item);
        }
        items.sort(comparer::compare);
        List<Item> distinct = new ArrayList<Item>();
        for (Item item : items) {
            if (distinct.isEmpty() || comparer.compare(distinct.get(distinct.size() - 1), item) != 0) {
                distinct.add(item);
            }
        }
        sorted = new SequenceExtent(distinct).iterate();
    }

    public Item next() throws XPathException {
        return sorted.next();
    }
}

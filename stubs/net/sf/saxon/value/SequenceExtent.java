// Stand-in for the host engine's class net.sf.saxon.value.SequenceExtent.
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;

public class SequenceExtent implements GroundedValue {

    private final List<? extends Item> items;

    public SequenceExtent(SequenceIterator iter) throws XPathException {
        List<Item> list = new ArrayList<Item>();
        for (Item item; (item = iter.next()) != null; ) {
            list.add(item);
        }
        items = list;
    }

    public SequenceExtent(List<? extends Item> items) {
        this.items = items;
    }

    public static SequenceExtent makeSequenceExtent(List<? extends Item> items) {
        return new SequenceExtent(items);
    }

    public static SequenceExtent makeSequenceExtent(SequenceIterator iter) throws XPathException {
        return new SequenceExtent(iter);
    }

    public Item itemAt(int n) {
        return n >= 0 && n < items.size() ? items.get(n) : null;
    }

    public int getLength() {
        return items.size();
    }

    public UnfailingIterator iterate() {
        int[] position = {0};
        return () -> itemAt(position[0]++);
    }
}

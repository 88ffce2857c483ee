// Stand-in for the host engine's class net.sf.saxon.functions.SortOne (fn:sort): the stable sort of items by their
// sort keys, which its subclasses compute.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;

public abstract class SortOne extends SystemFunction {

    /** An item with its sort key and its position in the input. */
    public static class ItemToBeSorted {
        public Item value;
        public GroundedValue sortKey;
        public int originalPosition;
    }

    /**
     * Sort the items by their keys, compared item by item (numbers as numbers, other values by their strings in
     * code-point order; a key that is a prefix of another sorts first); items with equal keys keep their order.
     */
    protected Sequence doSort(List<ItemToBeSorted> inputList, XPathContext context) throws XPathException {
        inputList.sort((a, b) -> {
            for (int i = 0; ; i++) {
                Item x = a.sortKey.itemAt(i);
                Item y = b.sortKey.itemAt(i);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                // Numbers compare by double value and all else by string; Saxon's sort uses the
                // collation and typed comparison, raising an error for values that cannot be
                // compared.
                int c = isNumeric(x) && isNumeric(y)
                        ? Double.compare(Double.parseDouble(x.getStringValue()), Double.parseDouble(y.getStringValue()))
                        : x.getStringValue().compareTo(y.getStringValue());
                if (c != 0) {
                    return c;
                }
            }
        });
        List<Item> result = new ArrayList<Item>();
        for (ItemToBeSorted member : inputList) {
            result.add(member.value);
        }
        return new SequenceExtent(result);
    }

    private static boolean isNumeric(Item item) {
        return item instanceof IntegerValue || item instanceof DecimalValue || item instanceof DoubleValue;
    }
}

/*
 * Selects the items whose key is greatest and keeps every tie in input order. Lowest reuses the
 * same loop with the comparison sign flipped.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * highest($items, $key?): the items whose key (the key function's result, or the item itself) is the
 * highest; items with an empty key are left out
 */
public class Highest extends VendorFunction {

    public Highest() {
        super("highest", 1, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return extreme(context, arguments, 1);
    }

    /** The items whose key compares, times sign, highest. */
    static Sequence extreme(XPathContext context, Sequence[] arguments, int sign) throws XPathException {
        List<Item> items = Sort.items(arguments[0]);
        // Keys line up with items by index. A key is null when the item, or its key function,
        // yields nothing.
        List<AtomicValue> keys = Sort.keys(context, items, arguments.length > 1 ? arguments[1] : null);
        List<Item> best = new ArrayList<Item>();
        AtomicValue bestKey = null;
        for (int i = 0; i < items.size(); i++) {
            AtomicValue key = keys.get(i);
            // c is -1 for an empty key, so that item is skipped; 1 for the first non-empty key;
            // otherwise the signed comparison. With keys 3, 5, 5 and sign 1, the list becomes [3],
            // then [5], then both items keyed 5.
            int c = key == null ? -1 : bestKey == null ? 1 : sign * Sort.compare(key, bestKey);
            if (c > 0) {
                // A strictly better key drops the earlier ties before this item is added below.
                best.clear();
                bestKey = key;
            }
            if (c >= 0) {
                best.add(items.get(i));
            }
        }
        // Empty when no item has a key.
        return new SequenceExtent(best);
    }
}

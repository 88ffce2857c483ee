/*
 * Returns the longest leading run of a sequence whose items all satisfy a predicate function. Each
 * predicate result is judged by a reduced effective-boolean-value test.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * leading($items, $predicate): the items up to, and not including, the first for which the predicate is false
 */
public class Leading extends VendorFunction {

    public Leading() {
        super("leading", 2, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function predicate = Sort.function(arguments[1]);
        List<Item> result = new ArrayList<Item>();
        for (Item item : Sort.items(arguments[0])) {
            // The predicate runs once per item and stops at the first failure. For 1, 2, 5, 1 with
            // $x < 3, the result is 1, 2, and the last 1 is never tested.
            if (!effectiveBooleanValue(predicate.call(context, new Sequence[]{item}))) {
                break;
            }
            result.add(item);
        }
        return new SequenceExtent(result);
    }

    /** False for (), false, "" and zero; true for a sequence that starts with a node, and other values. */
    static boolean effectiveBooleanValue(Sequence value) throws XPathException {
        // Only the first item is inspected; any later items never change the result.
        Item first = value.iterate().next();
        if (first == null || first instanceof NodeInfo) {
            return first != null;
        }
        if (first instanceof BooleanValue) {
            return ((BooleanValue) first).getBooleanValue();
        }
        if (first instanceof IntegerValue || first instanceof DecimalValue) {
            // Integers and decimals are false only when their value is zero, as with 0 or 0.00.
            return Sort.number((AtomicValue) first) != 0;
        }
        // Every other atomic value is true exactly when its string form is non-empty, so "" is
        // false but the string "false" is true.
        return !first.getStringValue().isEmpty();
    }
}

/*
 * Picks the items with the smallest key by running Highest's selection with the comparison
 * negated.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * lowest($items, $key?): the items whose key (the key function's result, or the item itself) is the
 * lowest; items with an empty key are left out
 */
public class Lowest extends VendorFunction {

    public Lowest() {
        super("lowest", 1, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // With sign -1, a smaller key counts as greater, so keys 4, 2, 2 select both items keyed
        // 2.
        return Highest.extreme(context, arguments, -1);
    }
}

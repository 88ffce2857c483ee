/*
 * Implements filter(): calls the predicate once per input item, in order, and keeps in a new list
 * the items for which it returns true.
 */
package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * The function filter(): the items of a sequence for which the function returns true, in their order
 */
public class FilterFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The predicate is the second argument and the input sequence is the first.
        Function f = (Function) arguments[1].head();
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            Item r = f.call(context, new Sequence[]{item}).head();
            // Only the first item of each result is examined. An empty result gives null and so
            // fails this check with XPTY0004, as does a first item that is not a boolean.
            if (!(r instanceof BooleanValue)) {
                throw new XPathException("The function supplied to filter() must return a single xs:boolean", "XPTY0004");
            }
            if (((BooleanValue) r).getBooleanValue()) {
                result.add(item);
            }
        }
        // An empty input gives an empty extent without the predicate ever being called.
        return new SequenceExtent(result);
    }
}

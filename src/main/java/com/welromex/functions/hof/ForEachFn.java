/*
 * Implements for-each(): calls the function once per input item, in order, and appends every item
 * of each result to one flat list.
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
import net.sf.saxon.value.SequenceExtent;

/**
 * The function for-each(): the results of the function applied to each item of a sequence, in order
 */
public class ForEachFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function f = (Function) arguments[1].head();
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            SequenceIterator r = f.call(context, new Sequence[]{item}).iterate();
            // Results are flattened, so an empty result adds nothing. For example, items 1, 2 with
            // a function returning (x, x) yield 1, 1, 2, 2.
            for (Item ri; (ri = r.next()) != null; ) {
                result.add(ri);
            }
        }
        // An empty input gives an empty extent without any call to the function.
        return new SequenceExtent(result);
    }
}

/*
 * Implements for-each-pair(): walks two sequences in step, calls the function on each pair of
 * items at the same position, and flattens all the results into one list.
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
 * The function for-each-pair(): the results of the function applied to the items of two sequences at the same
 * position, in order, as far as the shorter sequence goes
 */
public class ForEachPairFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function f = (Function) arguments[2].head();
        List<Item> result = new ArrayList<Item>();
        SequenceIterator first = arguments[0].iterate();
        SequenceIterator second = arguments[1].iterate();
        // The first iterator is advanced before the second, and the loop stops at whichever runs
        // out first. For example, lengths 3 and 5 give three calls. Once the first runs out, the
        // second is not advanced again.
        for (Item a, b; (a = first.next()) != null && (b = second.next()) != null; ) {
            SequenceIterator r = f.call(context, new Sequence[]{a, b}).iterate();
            for (Item ri; (ri = r.next()) != null; ) {
                result.add(ri);
            }
        }
        return new SequenceExtent(result);
    }
}

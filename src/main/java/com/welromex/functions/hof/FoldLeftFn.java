/*
 * Implements fold-left(): threads an accumulated value through the function, one input item at a
 * time from the first.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * The function fold-left(): the function applied to the value so far (at first the zero value) and each item in
 * turn, from the first
 */
public class FoldLeftFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence value = arguments[1];
        Function f = (Function) arguments[2].head();
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            // Each result is grounded before the next call, so the accumulator is a materialised
            // value rather than a lazy sequence. For example, with zero 0, items 1, 2, 3 and
            // addition, the value goes 1, then 3, then 6.
            value = SequenceTool.toGroundedValue(f.call(context, new Sequence[]{value, item}));
        }
        // An empty input returns the zero argument unchanged.
        return value;
    }
}

/*
 * Implements fold-right(): threads an accumulated value through the function from the last input
 * item back to the first.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;

/**
 * The function fold-right(): the function applied to each item in turn, from the last, and the value so far (at
 * first the zero value)
 */
public class FoldRightFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The input is grounded so that it can be read by index from the end.
        GroundedValue input = SequenceTool.toGroundedValue(arguments[0]);
        Sequence value = arguments[1];
        Function f = (Function) arguments[2].head();
        for (int i = input.getLength() - 1; i >= 0; i--) {
            // The item is passed first and the accumulator second. For example, zero () with items
            // a, b and concatenation gives (b), then (a, b). An empty input returns the zero
            // unchanged.
            value = SequenceTool.toGroundedValue(f.call(context, new Sequence[]{input.itemAt(i), value}));
        }
        return value;
    }
}

// Stand-in for the host engine's class net.sf.saxon.functions.Count: fn:count, the number of items of its argument.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

public class Count extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        long n = 0;
        SequenceIterator iter = arguments[0].iterate();
        while (iter.next() != null) {
            n++;
        }
        return new Int64Value(n);
    }
}

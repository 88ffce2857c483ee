/*
 * Supplies the dynamic context's current output URI as a single xs:anyURI, or the empty sequence
 * when the context reports none; call routes through evaluateItem so both evaluation paths give
 * the same answer.
 */
package com.welromex.functions.xslt3;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;

/**
 * This class implements the function current-output-uri()
 */

public class CurrentOutputUri extends SystemFunction implements Callable{

    @Override
    public int getSpecialProperties(Expression[] arguments) {
        int p = super.getSpecialProperties(arguments);
        // The inherited properties are kept and the 0x1000000 bit is ORed on top, so this never
        // clears a property the superclass reports.
        return p | 0x1000000;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        String uri = context.getCurrentOutputUri();
        // A null URI yields a null item here, which callers of evaluateItem treat as an absent
        // result.
        return uri == null ? null : new AnyURIValue(uri);
    }


    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item result = evaluateItem(context);
        // Call must return a Sequence, so the null from evaluateItem is turned into the empty
        // sequence.
        return result == null ? EmptySequence.getInstance() : result;
    }
}

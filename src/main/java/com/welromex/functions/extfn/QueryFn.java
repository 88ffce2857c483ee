/*
 * Runs a compiled query held as an item, using the same path as eval() but with the caller's
 * configuration.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * query($compiled, $context?): run a query compiled by compile-query(), with $context (or the caller's context
 * item) as its context item
 */
public class QueryFn extends VendorFunction {

    public QueryFn() {
        super("query", 1, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM, SequenceType.OPTIONAL_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The label only shapes the XPTY0004 message, shown when the first argument holds no
        // Expression.
        return Evaluate.runStored(context.getConfiguration(), context, arguments, "a compiled query");
    }
}

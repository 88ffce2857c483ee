/*
 * Compiles the string given as its one argument into an XQuery expression and returns it wrapped
 * as an object item, so the compiled query can be handled as a value.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * compile-query($query): the XQuery text compiled by the configuration's query parser, for query() to run
 */
public class CompileQuery extends VendorFunction {

    public CompileQuery() {
        super("compile-query", 1, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Configuration config = context.getConfiguration();
        // Only the first item of the argument is read, and each call gets a fresh QueryModule as
        // its static context, so compiled queries share none.
        return new ObjectValue<Expression>(config.newExpressionParser("XQ", false, 31).makeXQueryExpression(
                arguments[0].iterate().next().getStringValue(), new QueryModule(config), config));
    }
}

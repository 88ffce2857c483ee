/*
 * Compiles XPath text once and returns the compiled tree wrapped in an ObjectValue, an item that
 * eval() unwraps and runs as often as needed.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * expression($xpath): the XPath expression in the string, compiled once into a stored expression that eval() runs
 */
public class ExpressionFn extends VendorFunction {

    /**
     * Compilation uses this configuration from construction, not the caller's.
     */
    private final Configuration config;

    public ExpressionFn(Configuration config) {
        super("expression", 1, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_STRING);
        this.config = config;
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // A syntax error surfaces now, at compile time. The static context and type check are
        // applied later, on each run.
        return new ObjectValue<Expression>(Evaluate.compile(config, arguments[0].iterate().next().getStringValue()));
    }
}

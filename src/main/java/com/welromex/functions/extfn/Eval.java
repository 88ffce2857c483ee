/*
 * Runs an expression that expression() compiled and wrapped, by handing it to Evaluate.runStored
 * together with the configuration fixed at construction.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * eval($stored, $context?): run an expression stored by expression(), with $context (or the caller's context
 * item) as its context item
 */
public class Eval extends VendorFunction {

    /**
     * Used in place of the caller's configuration when the stored expression is given its static
     * context, type-checked and run.
     */
    private final Configuration config;

    public Eval(Configuration config) {
        super("eval", 1, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_ITEM, SequenceType.OPTIONAL_ITEM);
        this.config = config;
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return Evaluate.runStored(config, context, arguments, "a stored expression");
    }
}

/*
 * Compiles the node given as its one argument into a prepared stylesheet and returns it wrapped as
 * an object item.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceType;

/**
 * compile-stylesheet($stylesheet): the stylesheet document compiled, for transform() to run
 */
public class CompileStylesheet extends VendorFunction {

    public CompileStylesheet() {
        super("compile-stylesheet", 1, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item stylesheet = arguments[0].iterate().next();
        // An atomic value, a function item or an empty argument is rejected with XPTY0004; for an
        // empty argument next() gives null, which fails instanceof. Any node kind passes this
        // check.
        if (!(stylesheet instanceof NodeInfo)) {
            throw new XPathException("compile-stylesheet() needs a stylesheet document", "XPTY0004");
        }
        return new ObjectValue<PreparedStylesheet>(new PreparedStylesheet(context.getConfiguration(), (NodeInfo) stylesheet));
    }
}

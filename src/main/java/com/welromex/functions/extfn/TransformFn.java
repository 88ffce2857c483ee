/*
 * An extension function of two arguments that applies a compiled stylesheet to a source node and
 * returns the stylesheet's result. The stylesheet arrives wrapped in an ObjectValue, and
 * VendorFunction routes every call here.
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
 * transform($stylesheet, $source): the result document of a stylesheet compiled by compile-stylesheet(), applied
 * to the source node
 */
public class TransformFn extends VendorFunction {

    public TransformFn() {
        // The minimum arity of 2 and the two argument types together fix the arity at exactly 2.
        // The result and both arguments are each a single item.
        super("transform", 2, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Each argument is declared as a single item, so only its first item is read.
        Item stylesheet = arguments[0].iterate().next();
        Item source = arguments[1].iterate().next();
        // Both checks run before any cast. A wrong item in either position then raises the type
        // error XPTY0004 rather than a ClassCastException.
        if (!(stylesheet instanceof ObjectValue && ((ObjectValue<?>) stylesheet).getObject() instanceof PreparedStylesheet)
                || !(source instanceof NodeInfo)) {
            throw new XPathException("transform() needs a compiled stylesheet and a source node", "XPTY0004");
        }
        return ((PreparedStylesheet) ((ObjectValue<?>) stylesheet).getObject()).transform((NodeInfo) source);
    }
}

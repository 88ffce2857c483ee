package com.welromex.ee.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;

/**
 * The validator used with validation="skip" or strip: the content is not validated, and every type
 * annotation is removed (elements become xs:untyped, attributes xs:untypedAtomic).
 */
public class SkipValidator extends ProxyReceiver {

    public SkipValidator(Receiver next) {
        super(next);
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        nextReceiver.startElement(elemName, Untyped.getInstance(), location, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        nextReceiver.attribute(attName, BuiltInAtomicType.UNTYPED_ATOMIC, value, location, properties);
    }
}

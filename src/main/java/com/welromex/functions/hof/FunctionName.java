/*
 * Implements function-name(): turns the function item's StructuredQName into a QName value with
 * the same prefix, namespace URI and local part.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;

/**
 * The function function-name(): the name of a function item, or the empty sequence for an anonymous one
 */
public class FunctionName extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StructuredQName name = ((Function) arguments[0].head()).getFunctionName();
        // A null name marks an anonymous function and gives the empty sequence.
        return name == null ? EmptySequence.getInstance() : new QNameValue(name.getPrefix(), name.getURI(), name.getLocalPart());
    }
}

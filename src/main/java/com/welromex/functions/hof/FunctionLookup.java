/*
 * Implements function-lookup(): looks up only names in the fn namespace, through makeFunction with
 * the retained static context. A name in any other namespace, or a lookup that finds nothing,
 * gives the empty sequence.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;

/**
 * The function function-lookup(): the function of the fn namespace with the given name and arity, from the
 * standard function table, or the empty sequence if there is none
 */
public class FunctionLookup extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        QNameValue name = (QNameValue) arguments[0].head();
        // The arity is narrowed from long to int by this cast.
        int arity = (int) ((IntegerValue) arguments[1].head()).longValue();
        Function f = NamespaceConstant.FN.equals(name.getNamespaceURI())
                ? makeFunction(name.getLocalName(), getRetainedStaticContext(), arity) : null;
        // A null from the lookup becomes the empty sequence rather than an error.
        return f == null ? EmptySequence.getInstance() : f;
    }
}

/*
 * Implements function-arity(): reads the arity of the function item passed as the only argument
 * and returns it as an integer value.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

/**
 * The function function-arity(): the number of arguments of a function item
 */
public class FunctionArity extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return new IntegerValue(((Function) arguments[0].head()).getArity());
    }
}

/*
 * Implements apply(): checks that the array's member count matches the function's arity, then
 * spreads the members into an argument array and makes a dynamic call of the function with them.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The function apply(): calls a function with the members of an array as its arguments
 */
public class ApplyFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function function = (Function) arguments[0].head();
        ArrayItem array = (ArrayItem) arguments[1].head();
        // The member count must equal the arity exactly. For example, a two-argument function
        // given a three-member array fails with FOAP0001 before any call is made.
        if (array.arrayLength() != function.getArity()) {
            throw new XPathException("Number of arguments required for the dynamic call is " + function.getArity()
                    + "; number supplied = " + array.arrayLength(), "FOAP0001");
        }
        Sequence[] args = new Sequence[array.arrayLength()];
        for (int i = 0; i < args.length; i++) {
            // Each member is itself a sequence and becomes one argument, so a member holding
            // several items still counts as one argument.
            args[i] = array.get(i);
        }
        return function.call(context, args);
    }
}

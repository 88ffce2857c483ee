/*
 * Wraps a function item so that it reports a required function type, while its arity, name and
 * calls come from the wrapped function. The constructor checks only that the arity matches the
 * type's argument count, and coerce puts the role's message in front of that error. Arguments and
 * results pass through call with no conversion here.
 */
package com.welromex.functions.hof;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;

/**
 * A function item coerced to a required function type: it has that type, and a call on it calls the
 * function it was made from. Its arity must be that of the type.
 */
public class CoercedFunction extends AbstractFunction {

    private final Function targetFunction;
    private final SpecificFunctionType requiredType;

    public CoercedFunction(Function targetFunction, SpecificFunctionType requiredType) throws XPathException {
        // Only the number of argument types is compared. For example, a function of arity 2
        // checked against a type with one argument type fails with XPTY0004.
        if (targetFunction.getArity() != requiredType.getArgumentTypes().length) {
            throw new XPathException("The supplied function has arity " + targetFunction.getArity()
                    + ", which does not match the required type, " + requiredType, "XPTY0004");
        }
        this.targetFunction = targetFunction;
        this.requiredType = requiredType;
    }

    /**
     * Coerce a function item to the required type, for the role given, which an error message names
     */
    public static CoercedFunction coerce(Function suppliedFunction, SpecificFunctionType requiredType, RoleDiagnostic role)
            throws XPathException {
        try {
            return new CoercedFunction(suppliedFunction, requiredType);
        } catch (XPathException e) {
            // The error is rethrown with the role's message in front and the code XPTY0004 kept.
            // The caught exception is not attached as a cause.
            throw new XPathException("In " + role.getMessage() + ": " + e.getMessage(), "XPTY0004");
        }
    }

    public int getArity() {
        return targetFunction.getArity();
    }

    /**
     * The reported type is the required one, not the wrapped function's own type, so type tests on
     * this item see the coerced signature.
     */
    public FunctionItemType getFunctionItemType() {
        return requiredType;
    }

    public StructuredQName getFunctionName() {
        return targetFunction.getFunctionName();
    }

    public String getDescription() {
        // A null name marks an anonymous function, which gives "coerced anonymous function".
        return "coerced " + (getFunctionName() == null ? "anonymous function" : getFunctionName().getDisplayName());
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        // Arguments go to the wrapped function unchanged, and its result comes back unchanged.
        return targetFunction.call(context, args);
    }
}

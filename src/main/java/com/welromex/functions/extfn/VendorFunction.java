/*
 * Defines extension functions in the Saxon namespace from data fixed at construction: a local
 * name, a minimum arity, a result type and the argument types. Saxon reads these through the
 * getters. Every call it makes goes through the anonymous ExtensionFunctionCall from
 * makeCallExpression to the subclass's call method.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * An extension function in the vendor namespace: its local name, its arity (from the minimum to the number of
 * argument types), its types, and what a call does
 */
abstract class VendorFunction extends ExtensionFunctionDefinition {

    private final StructuredQName qName;
    private final int minimumArity;
    private final SequenceType resultType;
    private final SequenceType[] argumentTypes;

    VendorFunction(String localName, int minimumArity, SequenceType resultType, SequenceType... argumentTypes) {
        // The name has no prefix, so only the Saxon namespace URI and the local name identify it.
        this.qName = new StructuredQName("", NamespaceConstant.SAXON, localName);
        this.minimumArity = minimumArity;
        this.resultType = resultType;
        // The varargs array is stored as given and returned by getArgumentTypes, so its length is
        // the maximum arity. For example, TransformFn passes two types with a minimum of 2, which
        // gives a fixed arity of 2.
        this.argumentTypes = argumentTypes;
    }

    public StructuredQName getFunctionQName() {
        return qName;
    }

    public int getMinimumNumberOfArguments() {
        return minimumArity;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * The supplied argument types are ignored, so the result type is the same for every call.
     */
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return resultType;
    }

    /** The value of a call; an optional argument left out is missing from the end of the array. */
    abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            // Each call expression delegates to the enclosing definition, so all calls share its
            // single call method and its fields.
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                return VendorFunction.this.call(context, arguments);
            }
        };
    }
}

package com.welromex.functions.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * Function "base-dir": return the base directory of the static base URI.
 */
public class EXPathFileBaseDir extends ExtensionFunctionDefinition {

    public static final StructuredQName qName = new StructuredQName("", "http://expath.org/ns/file", "base-dir");

    /**
     * Get the name of the function
     *
     * @return the function name
     */
    @Override
    public StructuredQName getFunctionQName() {
        return qName;
    }

    /**
     * Get the required types for the arguments.
     * @return the types of the arguments as defined in the function signature, in order
     */
    public SequenceType[] getArgumentTypes() {
        // Takes no arguments.
        return new SequenceType[0];
    }


    @Override
    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        // Optional because the call yields an empty result when there is no static base URI.
        return SequenceType.OPTIONAL_STRING;
    }

    /**
     * Create a call on this function
     *
     * @return an object that implements the logic to be executed at run-time
     */
    @Override
    public ExtensionFunctionCall makeCallExpression() {
        return new BaseDirCall();
    }

    /**
     * makeCallExpression creates a new instance per call, so each call site keeps its own static
     * context.
     */
    public class BaseDirCall extends ExtensionFunctionCall {

        /**
         * Set by supplyStaticContext at compile time; call depends on it having been set first.
         */
        StaticContext staticContext;

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws net.sf.saxon.trans.XPathException {
            String baseURI = staticContext.getStaticBaseURI();
            // A missing base URI gives an empty result rather than an error.
            return baseURI == null ? EmptySequence.getInstance() : EXPathFile.parent(baseURI);
        }

        @Override
        public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) {
            staticContext = context;
        }
    }

}

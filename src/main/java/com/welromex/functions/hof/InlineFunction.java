package com.welromex.functions.hof;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.functions.AbstractFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * An inline function defined within an expression.
 */

public  class InlineFunction extends AbstractFunction {

    /**
     * Compiled form of the inline function. Naming aside, all behaviour is delegated to it.
     */
    private UserFunction function;

    public InlineFunction(UserFunction function) {
        this.function = function;
    }

    /**
     * Simplify the body of the function, replacing it if the simplification produced
     * a different expression.
     *
     * @throws XPathException if an error is discovered during expression
     *                        rewriting
     */
    @Override
    public void simplify() throws XPathException {
        Expression body = function.getBody();
        Expression simplified = body.simplify();
        // The body is replaced only when simplify() returned a different object.
        if (body != simplified) {
            function.setBody(simplified);
        }

    }

    /**
     * Type-check the function.
     *
     * @param visitor the ExpressionVisitor (must not be null)
     * @param contextInfo the static context information
     * @throws XPathException if an error is discovered during type checking
     */
    @Override
    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        function.typeCheck(visitor);
    }

    /**
     * Get the function item type
     */
    @Override
    public FunctionItemType getFunctionItemType() {
        return function.getFunctionItemType();
    }

    /**
     * Get the function name
     */
    @Override
    public StructuredQName getFunctionName() {
        // Inline functions are anonymous. Callers such as call() must handle a null name.
        return null;
    }

    /**
     * Get a description of this function for use in error messages. For named functions, the description
     * is the function name (as a lexical QName). For others, it might be, for example, "inline function",
     * or "partially-applied ceiling function".
     */
    @Override
    public String getDescription() {
        return "inline function";
    }

    /**
     * Get the arity of the function
     *
     * @return the number of arguments in the function signature
     */
    @Override
    public int getArity() {
        return function.getArity();
    }

    /**
     * Output information about this function item to the diagnostic explain() output.
     * @param out destination for message
     */
    @Override
    public void export(ExpressionPresenter out) {
        out.startElement("inlineFn");
        function.export(out);
        out.endElement();
    }

    /**
     * Invoke the function
     *
     * @param context the XPath dynamic evaluation context
     * @param args    the actual arguments to be supplied
     * @return the result of invoking the function
     * @throws XPathException if the arguments are of the wrong type, or if the function
     *                        returns a failure
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        // Checked before the loop because argument types are looked up by position. A call with a
        // mismatched count is rejected with XPTY0004.
        if (args.length != function.getArity()) {
            throw new XPathException("Dynamic function call has wrong number of arguments", "XPTY0004");
        }
        Sequence[] convertedArgs = new Sequence[function.getArity()];
        for (int i=0; i<args.length; i++) {
            // The role name is empty because an inline function has no name.
            RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, getFunctionName() == null ? "" : getFunctionName().getDisplayName(), i);
            SequenceType requiredType = function.getArgumentType(i);
            TypeHierarchy th = context.getConfiguration().getTypeHierarchy();
            // Each argument is converted to its declared type under the function conversion rules
            // before the body runs.
            convertedArgs[i] = th.applyFunctionConversionRules(args[i], requiredType, role, ExplicitLocation.UNKNOWN_LOCATION);
        }
        // The body runs in a clean context with its own stack frame, sized by the function's stack
        // frame map, rather than in the caller's frame.
        XPathContextMajor cleanContext = context.newCleanContext();
        cleanContext.openStackFrame(function.getStackFrameMap());
        return function.call(cleanContext, convertedArgs);
    }

    /**
     * Get a string representation, for use in diagnostic messages
     */

    @Override
    public String toString() {
        // For example, a two-argument inline function prints as "%inlineFn#2".
        return "%inlineFn#" + function.getArity();
    }
}

// Stand-in for the host engine's class net.sf.saxon.functions.SystemFunction: a built-in function, called with the
// values of its arguments; one of the standard function table is made from its entry, as a function item.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;

public abstract class SystemFunction extends AbstractFunction implements Callable {

    private RetainedStaticContext staticContext;
    private StandardFunction.Entry details;
    private int arity;

    /** The function of the standard function table with this local name and arity, or null if there is none. */
    public static SystemFunction makeFunction(String name, RetainedStaticContext rsc, int arity) throws XPathException {
        StandardFunction.Entry entry = StandardFunction.getFunction(name, arity);
        if (entry == null) {
            return null;
        }
        try {
            SystemFunction f = (SystemFunction) entry.implementationClass.getDeclaredConstructor().newInstance();
            f.details = entry;
            f.arity = arity;
            f.staticContext = rsc;
            return f;
        } catch (ReflectiveOperationException e) {
            throw new XPathException("Cannot make the function " + name, e);
        }
    }

    /** A call on the function with this local name, on the arguments. */
    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        try {
            SystemFunction f = makeFunction(name, rsc, arguments.length);
            if (f == null) {
                // An unknown name or arity throws here, where Saxon's makeCall returns null.
                throw new IllegalArgumentException("Unknown system function " + name + "#" + arguments.length);
            }
            // Always a plain SystemFunctionCall; Saxon asks the function for its call expression,
            // which some functions specialise.
            SystemFunctionCall call = new SystemFunctionCall(f, arguments);
            call.setRetainedStaticContext(rsc);
            return call;
        } catch (XPathException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public RetainedStaticContext getRetainedStaticContext() {
        return staticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        staticContext = rsc;
    }

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public int getArity() {
        return arity;
    }

    public StructuredQName getFunctionName() {
        return new StructuredQName("fn", NamespaceConstant.FN, details.name);
    }

    public String getDescription() {
        return details.name;
    }

    /** The declared argument types (the last repeated for the further arguments of concat), and the result type. */
    public FunctionItemType getFunctionItemType() {
        SequenceType[] args = new SequenceType[arity];
        for (int i = 0; i < arity; i++) {
            args[i] = details.argumentTypes.get(Math.min(i, details.argumentTypes.size() - 1));
        }
        return new SpecificFunctionType(args, SequenceType.makeSequenceType(details.itemType, details.cardinality));
    }

    /** The properties of a call on these arguments; the stand-in knows none. */
    public int getSpecialProperties(Expression[] arguments) {
        return 0;
    }
}

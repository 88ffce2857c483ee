// Stand-in for the host engine's class net.sf.saxon.functions.CallableFunction: an anonymous function item whose
// calls go to a Callable.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;

public class CallableFunction extends AbstractFunction {

    private final int arity;
    private final String description;
    private final Callable callable;

    public CallableFunction(int arity, String description, Callable callable) {
        this.arity = arity;
        this.description = description;
        this.callable = callable;
    }

    public int getArity() {
        return arity;
    }

    public FunctionItemType getFunctionItemType() {
        // Always the generic function type here; Saxon's CallableFunction reports the type it was
        // built with.
        return AnyFunctionType.getInstance();
    }

    public StructuredQName getFunctionName() {
        return null;
    }

    public String getDescription() {
        return description;
    }

    public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
        return callable.call(context, args);
    }
}

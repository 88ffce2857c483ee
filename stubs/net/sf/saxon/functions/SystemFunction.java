// Stand-in for the host engine's class net.sf.saxon.functions.SystemFunction: a built-in function, called with the
// values of its arguments; the stand-in knows the ones the project's code calls by name.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class SystemFunction {

    private String name;

    /** The function with this local name and arity, or null if there is none. */
    public static SystemFunction makeFunction(String name, RetainedStaticContext rsc, int arity) throws XPathException {
        SystemFunction f = name.equals("contains") && arity == 2 ? new Contains()
                : name.equals("tokenize") && arity >= 1 && arity <= 3 ? new Tokenize_3() : null;
        if (f != null) {
            f.name = name;
        }
        return f;
    }

    /** A call on the function with this local name, on the arguments. */
    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        try {
            SystemFunction f = makeFunction(name, rsc, arguments.length);
            if (f == null) {
                throw new IllegalArgumentException("Unknown system function " + name + "#" + arguments.length);
            }
            SystemFunctionCall call = new SystemFunctionCall(f, arguments);
            call.setRetainedStaticContext(rsc);
            return call;
        } catch (XPathException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public String getDescription() {
        return name;
    }
}

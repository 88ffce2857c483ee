// Stand-in for the host engine's class net.sf.saxon.functions.SystemFunction: a built-in function; the stand-in
// knows the ones the project's code calls by name.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class SystemFunction {

    private String name;

    public String getFunctionName() {
        return name;
    }

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        SystemFunction function;
        if (name.equals("contains")) {
            function = new Contains();
        } else if (name.equals("tokenize")) {
            function = new Tokenize_3();
        } else {
            throw new IllegalArgumentException("Unknown system function " + name);
        }
        function.name = name;
        SystemFunctionCall call = new SystemFunctionCall(function, arguments);
        call.setRetainedStaticContext(rsc);
        return call;
    }

    /** The string value of an argument's first item, or "" for (). */
    protected static String stringArg(Sequence arg) throws XPathException {
        Item item = arg.iterate().next();
        return item == null ? "" : item.getStringValue();
    }
}

// Stand-in for the host engine's class net.sf.saxon.functions.SystemFunction: a built-in function, called with the
// values of its arguments.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class SystemFunction {

    private RetainedStaticContext staticContext;

    public RetainedStaticContext getRetainedStaticContext() {
        return staticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        staticContext = rsc;
    }

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}

// Stand-in for the host engine's class net.sf.saxon.lib.ExtensionFunctionCall: one call of an extension function.
package net.sf.saxon.lib;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public abstract class ExtensionFunctionCall {

    /** Called when the call is bound; the default keeps nothing. */
    public void supplyStaticContext(StaticContext context, int locationId, Expression[] arguments) throws XPathException {
    }

    /** An expression to use in place of the call, or null to keep the call. */
    public Expression rewrite(StaticContext context, Expression[] arguments) throws XPathException {
        return null;
    }

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}

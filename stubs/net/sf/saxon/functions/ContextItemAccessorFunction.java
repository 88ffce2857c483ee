// Stand-in for the host engine's class net.sf.saxon.functions.ContextItemAccessorFunction: the zero-argument form of a
// function, which calls the one-argument form on the context item.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class ContextItemAccessorFunction extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        if (context.getContextItem() == null) {
            throw new XPathException("The context item for " + getDescription() + "() is absent", "XPDY0002");
        }
        return makeFunction(getDescription(), getRetainedStaticContext(), 1).call(context, new Sequence[]{context.getContextItem()});
    }
}

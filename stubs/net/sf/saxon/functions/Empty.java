// Stand-in for the host engine's class net.sf.saxon.functions.Empty: fn:empty, true if its argument has no item.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class Empty extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(arguments[0].iterate().next() == null);
    }
}

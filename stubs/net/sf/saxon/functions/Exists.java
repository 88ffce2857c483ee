// Stand-in for the host engine's class net.sf.saxon.functions.Exists: fn:exists, true if its argument has an item.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class Exists extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(arguments[0].iterate().next() != null);
    }
}

// Stand-in for the host engine's class net.sf.saxon.functions.Contains: fn:contains under the codepoint collation.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class Contains extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(stringArg(arguments[0]).contains(stringArg(arguments[1])));
    }
}

// Stand-in for the host engine's class net.sf.saxon.functions.StartsWith: fn:starts-with under the codepoint collation.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class StartsWith extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item s = arguments[0].iterate().next();
        Item t = arguments[1].iterate().next();
        // Always code-point comparison; Saxon's uses the default or given collation.
        return BooleanValue.get((s == null ? "" : s.getStringValue()).startsWith(t == null ? "" : t.getStringValue()));
    }
}

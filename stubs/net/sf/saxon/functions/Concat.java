// Stand-in for the host engine's class net.sf.saxon.functions.Concat: fn:concat, the string values of the arguments
// joined.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class Concat extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringBuilder sb = new StringBuilder();
        for (Sequence arg : arguments) {
            Item item = arg.head();
            sb.append(item == null ? "" : item.getStringValue());
        }
        return new StringValue(sb);
    }
}

// Stand-in for the host engine's class net.sf.saxon.functions.Replace: fn:replace, the regular expression and the
// replacement read by java.util.regex.
package net.sf.saxon.functions;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class Replace extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item in = arguments[0].iterate().next();
        try {
            // Java regex syntax here, not XPath's; nor is a pattern matching the empty string
            // rejected, as Saxon does.
            return new StringValue(Pattern.compile(arguments[1].iterate().next().getStringValue())
                    .matcher(in == null ? "" : in.getStringValue()).replaceAll(arguments[2].iterate().next().getStringValue()));
        } catch (PatternSyntaxException | IndexOutOfBoundsException e) {
            throw new XPathException(e.getMessage(), "FORX0002");
        }
    }
}

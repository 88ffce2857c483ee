// Stand-in for the host engine's class net.sf.saxon.functions.Tokenize_3: fn:tokenize, splitting at matches of the
// pattern, or with one argument at whitespace after trimming.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public class Tokenize_3 extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item in = arguments[0].iterate().next();
        String input = in == null ? "" : in.getStringValue();
        List<Item> tokens = new ArrayList<Item>();
        if (arguments.length == 1) {
            input = input.trim();
        }
        if (!input.isEmpty()) {
            // The pattern is read as a Java regular expression and any flags argument is ignored,
            // whereas Saxon uses XPath regex syntax, honours the flags and rejects a pattern that
            // matches an empty string.
            for (String token : input.split(arguments.length == 1 ? "\\s+" : arguments[1].iterate().next().getStringValue(), -1)) {
                tokens.add(new StringValue(token));
            }
        }
        return new SequenceExtent(tokens);
    }
}

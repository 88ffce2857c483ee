// Stand-in for the host engine's class net.sf.saxon.functions.BooleanFn: fn:boolean, the effective boolean value of its argument.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class BooleanFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return BooleanValue.get(ExpressionTool.effectiveBooleanValue(arguments[0].iterate()));
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.AndExpression.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class AndExpression extends BinaryExpression {

    public AndExpression(Expression p1, Expression p2) {
        super(p1, Token.AND, p2);
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return getLhsExpression().effectiveBooleanValue(context) && getRhsExpression().effectiveBooleanValue(context);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public Expression copy() {
        return new AndExpression(getLhsExpression().copy(), getRhsExpression().copy());
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.ContextItemExpression.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public class ContextItemExpression extends Expression {

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            throw new XPathException("The context item is absent", "XPDY0002");
        }
        return item;
    }

    public Expression copy() {
        return new ContextItemExpression();
    }
}

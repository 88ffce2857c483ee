// Stand-in for the host engine's class net.sf.saxon.functions.AbstractFunction: the base of function items.
package net.sf.saxon.functions;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Function;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public abstract class AbstractFunction implements Function {

    public void simplify() throws XPathException {
    }

    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
    }

    public abstract String getDescription();

    public void export(ExpressionPresenter out) {
    }

    /** A function item has no string value. */
    public String getStringValue() {
        throw new UnsupportedOperationException("A function item has no string value (FOTY0014)");
    }
}

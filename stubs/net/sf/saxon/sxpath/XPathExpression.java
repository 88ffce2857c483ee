// Stand-in for the host engine's class net.sf.saxon.sxpath.XPathExpression: an XPath expression that the host's
// parser compiled, evaluated with a context item.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class XPathExpression {

    private final Expression expression;

    public XPathExpression(Expression expression) {
        this.expression = expression;
    }

    public XPathDynamicContext createDynamicContext(Controller controller, NodeInfo contextItem)
            throws XPathException {
        XPathContextMajor context = controller.newXPathContext();
        context.setContextItem(contextItem);
        return new XPathDynamicContext(context);
    }

    public SequenceIterator iterate(XPathDynamicContext context) throws XPathException {
        return expression.iterate(context.context);
    }
}

// Stand-in for the host engine's class net.sf.saxon.sxpath.XPathExpression: a compiled XPath expression; the
// stand-in compiles none, so its evaluation is left to whatever implements it.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public abstract class XPathExpression {

    public abstract XPathDynamicContext createDynamicContext(Controller controller, NodeInfo contextItem)
            throws XPathException;

    public abstract SequenceIterator iterate(XPathDynamicContext context) throws XPathException;
}

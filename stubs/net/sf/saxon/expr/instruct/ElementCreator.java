// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ElementCreator: the base of the instructions that
// construct an element.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

public abstract class ElementCreator extends Instruction {

    /** The name of the element constructed; copiedNode is the node that xsl:copy copies, or null. */
    public abstract NodeName getElementName(XPathContext context, NodeInfo copiedNode) throws XPathException;
}

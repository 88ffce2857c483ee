// Stand-in for the host engine's class net.sf.saxon.trans.TextOnlyCopyRuleSet: the built-in rules of XSLT (on-no-match
// text-only-copy): templates applied to the children of a document or element in the current mode, the value of text
// and attribute nodes and of atomic values written, other nodes skipped.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public class TextOnlyCopyRuleSet implements BuiltInRuleSet {

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException {
        if (!(item instanceof NodeInfo)) {
            context.getReceiver().append(item);
            return;
        }
        NodeInfo node = (NodeInfo) item;
        switch (node.getNodeKind()) {
            case Type.DOCUMENT:
            case Type.ELEMENT:
                XPathContextMajor c = context.newContext();
                c.setCurrentIterator(new FocusTrackingIterator(node.iterateAxis(AxisInfo.CHILD)));
                context.getCurrentMode().getCode().applyTemplates(parameters, tunnelParams, c, locationId);
                break;
            case Type.TEXT:
            case Type.ATTRIBUTE:
                context.getReceiver().characters(node.getStringValue(), locationId, 0);
                break;
            default:
                break;
        }
    }

    public int[] getActionForParentNodes(int nodeKind) {
        return new int[]{7};
    }
}

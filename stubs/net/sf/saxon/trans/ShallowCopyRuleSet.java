// Stand-in for the host engine's class net.sf.saxon.trans.ShallowCopyRuleSet: the built-in rules of
// on-no-match="shallow-copy": a document or element is copied without its content, templates being applied in the
// current mode to its attributes and children inside the copy; any other item is copied.
package net.sf.saxon.trans;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Type;

public class ShallowCopyRuleSet implements BuiltInRuleSet {

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException {
        int kind = item instanceof NodeInfo ? ((NodeInfo) item).getNodeKind() : -1;
        if (kind != Type.DOCUMENT && kind != Type.ELEMENT) {
            context.getReceiver().append(item);
            return;
        }
        NodeInfo node = (NodeInfo) item;
        SequenceReceiver out = context.getReceiver();
        if (kind == Type.DOCUMENT) {
            out.startDocument(0);
        } else {
            out.startElement(NameOfNode.makeName(node), AnyType.getInstance(), locationId, 0);
            NamespaceIterator.sendNamespaces(node, out);
        }
        for (byte axis : new byte[]{AxisInfo.ATTRIBUTE, AxisInfo.CHILD}) {
            XPathContextMajor c = context.newContext();
            c.setCurrentIterator(new FocusTrackingIterator(node.iterateAxis(axis)));
            context.getCurrentMode().getCode().applyTemplates(parameters, tunnelParams, c, locationId);
        }
        if (kind == Type.DOCUMENT) {
            out.endDocument();
        } else {
            out.endElement();
        }
    }

    public int[] getActionForParentNodes(int nodeKind) {
        return new int[]{5};
    }
}

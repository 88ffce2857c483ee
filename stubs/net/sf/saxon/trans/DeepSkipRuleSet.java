// Stand-in for the host engine's class net.sf.saxon.trans.DeepSkipRuleSet: the built-in rules of on-no-match="deep-skip":
// templates are applied to the children of a document node; any other item is skipped with all it holds.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public class DeepSkipRuleSet implements BuiltInRuleSet {

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException {
        if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.DOCUMENT) {
            new TextOnlyCopyRuleSet().process(item, parameters, tunnelParams, context, locationId);
        }
    }

    public int[] getActionForParentNodes(int nodeKind) {
        return new int[]{nodeKind == Type.DOCUMENT ? 7 : 3};
    }
}

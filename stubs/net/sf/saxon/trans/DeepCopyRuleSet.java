// Stand-in for the host engine's class net.sf.saxon.trans.DeepCopyRuleSet: the built-in rules of on-no-match="deep-copy":
// the item is copied whole, and no templates are applied within it.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;

public class DeepCopyRuleSet implements BuiltInRuleSet {

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException {
        context.getReceiver().append(item);
    }

    public int[] getActionForParentNodes(int nodeKind) {
        return new int[]{1};
    }
}

// Stand-in for the host engine's class net.sf.saxon.trans.FailRuleSet: the built-in rules of on-no-match="fail": an item
// that no template rule matches is a dynamic error (XTDE0555).
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.Navigator;

public class FailRuleSet implements BuiltInRuleSet {

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException {
        String what = item instanceof NodeInfo ? "node " + Navigator.getPath((NodeInfo) item) : "item " + item.getStringValue();
        throw new XPathException("No user-defined template rule matches the " + what, "XTDE0555");
    }

    public int[] getActionForParentNodes(int nodeKind) {
        return new int[]{4};
    }
}

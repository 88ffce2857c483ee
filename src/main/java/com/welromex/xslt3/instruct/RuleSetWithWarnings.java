/*
 * Wraps another built-in rule set. Each item that reaches it first gets a logged warning naming
 * the item, and then the wrapped set's own action. getActionForParentNodes is passed through
 * unchanged, so for parent nodes the wrapper acts exactly like the base set.
 */
package com.welromex.xslt3.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.BuiltInRuleSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

/**
 * The built-in rule set of a mode whose on-no-match comes with warnings (warning-on-no-match="yes"): each item that
 * no template rule matches gets a warning, then the base rule set's action.
 */
public class RuleSetWithWarnings implements BuiltInRuleSet {

    private final BuiltInRuleSet baseRuleSet;

    public RuleSetWithWarnings(BuiltInRuleSet baseRuleSet) {
        this.baseRuleSet = baseRuleSet;
    }

    public void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException {
        // The warning is logged before the base action runs, so it appears even when that action
        // then fails, as it does with a rule set that raises an error.
        outputWarning(item, context);
        baseRuleSet.process(item, parameters, tunnelParams, context, locationId);
    }

    public int[] getActionForParentNodes(int nodeKind) {
        return baseRuleSet.getActionForParentNodes(nodeKind);
    }

    /** Warn that no template rule matches the item. */
    public void outputWarning(Item item, XPathContext context) {
        // A node is named by its path from the root, such as /order/id. Any other item is named by
        // its string value.
        String what = item instanceof NodeInfo ? "the node " + Navigator.getPath((NodeInfo) item) : "the item " + item.getStringValue();
        context.getConfiguration().getLogger().warning("Warning: No user-defined template rule matches " + what);
    }
}

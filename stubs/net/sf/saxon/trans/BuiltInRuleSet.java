// Stand-in for the host engine's interface net.sf.saxon.trans.BuiltInRuleSet: what a mode does with an item that no
// template rule matches.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;

public interface BuiltInRuleSet {

    void process(Item item, ParameterSet parameters, ParameterSet tunnelParams, XPathContext context, Location locationId)
            throws XPathException;

    /**
     * What is done with a document or element node: 1 deep copy, 3 skip, 4 fail, 5 shallow copy and apply templates to
     * the children, else 6 apply templates to the attributes and 7 to the children.
     */
    int[] getActionForParentNodes(int nodeKind);
}

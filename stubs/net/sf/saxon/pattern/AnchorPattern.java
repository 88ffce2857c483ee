// Stand-in for the host engine's class net.sf.saxon.pattern.AnchorPattern: in streaming, the pattern that matches the
// anchor node of a watch (the node at which the watch was set up) and no other.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class AnchorPattern extends Pattern {

    private static final AnchorPattern INSTANCE = new AnchorPattern();

    public static AnchorPattern getInstance() {
        return INSTANCE;
    }

    /** Out of streaming there is no anchor, so nothing matches. */
    public boolean matches(Item item, XPathContext context) {
        return false;
    }

    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) {
        return node == anchor;
    }

    public String toString() {
        return ".";
    }

    public Expression copy() {
        return this;
    }
}

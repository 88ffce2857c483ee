// Stand-in for the host engine's class net.sf.saxon.pattern.NodeTestPattern: a pattern such as item, * or text().
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.ItemType;

public class NodeTestPattern extends Pattern {

    private final NodeTest nodeTest;

    public NodeTestPattern(NodeTest test) {
        nodeTest = test;
    }

    public boolean matches(Item item, XPathContext context) {
        return item instanceof NodeInfo && nodeTest.matchesNode((NodeInfo) item);
    }

    public ItemType getItemType() {
        return nodeTest;
    }

    public String toString() {
        return nodeTest.toString();
    }

    public boolean equals(Object other) {
        return other instanceof NodeTestPattern && ((NodeTestPattern) other).nodeTest.equals(nodeTest);
    }

    public int hashCode() {
        return nodeTest.hashCode();
    }

    public Expression copy() {
        return new NodeTestPattern(nodeTest);
    }
}

// Stand-in for the host engine's class net.sf.saxon.tree.util.Navigator.
package net.sf.saxon.tree.util;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;

public final class Navigator {

    /** A path to the node from its root, such as /order/item, for messages. */
    public static String getPath(NodeInfo node) {
        NodeInfo parent = node.getParent();
        if (parent == null) {
            return "/";
        }
        // Steps carry no [n] positions here, unlike Saxon's paths, which add them to steps.
        String step = node.getNodeKind() == Type.ATTRIBUTE ? "@" + node.getDisplayName()
                : node.getNodeKind() == Type.ELEMENT ? node.getDisplayName() : node.getNodeKind() == Type.TEXT ? "text()" : "node()";
        return (parent.getParent() == null ? "" : getPath(parent)) + "/" + step;
    }

    /** The position of the node among its siblings that pass the test, counting at most limit of them. */
    public static int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int limit) {
        NodeInfo parent = node.getParent();
        if (parent == null) {
            return 1;
        }
        AxisIterator siblings = parent.iterateAxis(AxisInfo.CHILD);
        int position = 1;
        for (NodeInfo sibling; (sibling = siblings.next()) != null && sibling != node && position < limit; ) {
            if (nodeTest.matchesNode(sibling)) {
                position++;
            }
        }
        return position;
    }
}

// Stand-in for the host engine's class net.sf.saxon.pattern.NodeTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;

public abstract class NodeTest implements ItemType {

    public abstract boolean matches(int nodeKind, NodeName name, SchemaType annotation);

    public boolean matchesNode(NodeInfo node) {
        return matches(node.getNodeKind(), NameOfNode.makeName(node), node.getSchemaType());
    }
}

// Stand-in for the host engine's class net.sf.saxon.pattern.NodeTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UType;

public abstract class NodeTest implements ItemType {

    public abstract boolean matches(int nodeKind, NodeName name, SchemaType annotation);

    /** The fingerprint of the one name that a matching node has, or -1. */
    public int getFingerprint() {
        return -1;
    }

    /** The kind of node matched, or 0 for nodes of any kind. */
    public int getPrimitiveType() {
        return 0;
    }

    /** The one name that a matching node has, or null. */
    public StructuredQName getMatchingNodeName() {
        return null;
    }

    public UType getUType() {
        return getPrimitiveType() == 0 ? UType.ANY_NODE : UType.fromKind(getPrimitiveType());
    }

    public boolean matchesNode(NodeInfo node) {
        return matches(node.getNodeKind(), NameOfNode.makeName(node), node.getSchemaType());
    }
}

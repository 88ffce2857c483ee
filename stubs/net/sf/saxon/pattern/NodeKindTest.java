// Stand-in for the host engine's class net.sf.saxon.pattern.NodeKindTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

public class NodeKindTest extends NodeTest {

    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT);

    private final int kind;

    private NodeKindTest(int kind) {
        this.kind = kind;
    }

    public static NodeKindTest makeNodeKindTest(int kind) {
        return kind == Type.ELEMENT ? ELEMENT : new NodeKindTest(kind);
    }

    public boolean matchesNode(NodeInfo node) {
        return node.getNodeKind() == kind;
    }
}

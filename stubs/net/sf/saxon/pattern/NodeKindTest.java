// Stand-in for the host engine's class net.sf.saxon.pattern.NodeKindTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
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

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == kind;
    }
}

// Stand-in for the host engine's class net.sf.saxon.pattern.NodeKindTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public class NodeKindTest extends NodeTest {

    public static final NodeKindTest ELEMENT = new NodeKindTest(Type.ELEMENT);
    public static final NodeKindTest DOCUMENT = new NodeKindTest(Type.DOCUMENT);

    private final int kind;

    private NodeKindTest(int kind) {
        this.kind = kind;
    }

    public static NodeKindTest makeNodeKindTest(int kind) {
        return kind == Type.ELEMENT ? ELEMENT : kind == Type.DOCUMENT ? DOCUMENT : new NodeKindTest(kind);
    }

    public int getPrimitiveType() {
        return kind;
    }

    public String toString() {
        // Saxon writes kind tests as element(), attribute() and so on; here elements and
        // attributes print as * and @*, and processing instructions and namespaces print as
        // node().
        return kind == Type.ELEMENT ? "*" : kind == Type.ATTRIBUTE ? "@*" : kind == Type.TEXT ? "text()"
                : kind == Type.DOCUMENT ? "document-node()" : kind == Type.COMMENT ? "comment()" : "node()";
    }

    public boolean equals(Object other) {
        return other instanceof NodeKindTest && ((NodeKindTest) other).kind == kind;
    }

    public int hashCode() {
        return kind;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == kind;
    }
}

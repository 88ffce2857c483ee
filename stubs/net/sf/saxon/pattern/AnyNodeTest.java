// Stand-in for the host engine's class net.sf.saxon.pattern.AnyNodeTest: node(), which every node matches.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;

public final class AnyNodeTest extends NodeTest {

    private static final AnyNodeTest INSTANCE = new AnyNodeTest();

    public static AnyNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return true;
    }

    public String toString() {
        return "node()";
    }
}

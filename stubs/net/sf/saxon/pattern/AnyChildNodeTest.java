// Stand-in for the host engine's class net.sf.saxon.pattern.AnyChildNodeTest: the test node() for a child: an element,
// text, comment or processing-instruction node.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * No toString is defined here or in NodeTest, so this test prints in Object's default form rather
 * than as Saxon's node().
 */
public class AnyChildNodeTest extends NodeTest {

    private static final AnyChildNodeTest INSTANCE = new AnyChildNodeTest();

    public static AnyChildNodeTest getInstance() {
        return INSTANCE;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == Type.ELEMENT || nodeKind == Type.TEXT || nodeKind == Type.COMMENT || nodeKind == Type.PROCESSING_INSTRUCTION;
    }
}

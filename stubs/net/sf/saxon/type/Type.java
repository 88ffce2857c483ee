// Stand-in for the host engine's class net.sf.saxon.type.Type.
package net.sf.saxon.type;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;

public abstract class Type {

    /** The type of any node. */
    public static final ItemType NODE_TYPE = new NodeTest() {
        public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
            return true;
        }
    };

    /** The nearest type that both are: the type itself where they are one, otherwise any item. */
    public static ItemType getCommonSuperType(ItemType t1, ItemType t2, TypeHierarchy th) {
        // Two different node tests give item() here, where Saxon gives their nearest shared type,
        // such as node().
        return t1.equals(t2) ? t1 : AnyItemType.getInstance();
    }

    public static final short ELEMENT = 1;
    public static final short ATTRIBUTE = 2;
    public static final short TEXT = 3;
    public static final short WHITESPACE_TEXT = 4;
    public static final short PROCESSING_INSTRUCTION = 7;
    public static final short COMMENT = 8;
    public static final short DOCUMENT = 9;
    public static final short NAMESPACE = 13;
}

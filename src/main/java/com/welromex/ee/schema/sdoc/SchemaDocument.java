/*
 * Wraps a built schema-document tree and finds its xs:schema element.
 */
package com.welromex.ee.schema.sdoc;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeKindTest;

/**
 * A schema document as read by {@link SchemaReader}: the tree whose outermost element is an {@link XSDSchema}.
 */
public class SchemaDocument {

    private final TreeInfo tree;

    public SchemaDocument(TreeInfo tree) {
        this.tree = tree;
    }

    public TreeInfo getDocument() {
        return tree;
    }

    /**
     * Get the xs:schema element
     *
     * @return the outermost element if it is an xs:schema element, else null
     */
    public XSDSchema getSchemaElement() {
        // Only the first element child of the document node is examined; with none, next() gives
        // null, the instanceof test fails and null is returned.
        NodeInfo top = tree.getRootNode().iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        return top instanceof XSDSchema ? (XSDSchema) top : null;
    }
}

/*
 * Lightweight node that exists only while the parser is at it. It records its kind, name, optional
 * value and a link to its parent, so ancestor navigation works without storing a tree.
 */
package com.welromex.ee.stream.om;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.NodeImpl;

/**
 * A node of a streamed document, made by the WatchManager while the parser is on it. It knows its
 * name, kind and ancestors; a text, comment or processing-instruction node also knows its value.
 * The children of a parent node are never held: they pass by as events.
 */
public class FleetingNode extends NodeImpl {

    private final FleetingParentNode parent;

    public FleetingNode(int kind, NodeName name, String value, FleetingParentNode parent) {
        super(kind, name, value);
        this.parent = parent;
    }

    @Override
    public NodeInfo getParent() {
        return parent;
    }

    @Override
    public NodeInfo getRoot() {
        // Climbs the parent links recursively. A node with no parent is its own root, which for a
        // streamed document is the FleetingDocumentNode.
        return parent == null ? this : parent.getRoot();
    }
}

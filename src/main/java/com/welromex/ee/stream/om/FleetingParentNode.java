/*
 * Parent-node kind of fleeting node; it passes null as its own value to FleetingNode because its
 * content streams past rather than being stored.
 */
package com.welromex.ee.stream.om;

import net.sf.saxon.om.NodeName;

/**
 * A document or element node of a streamed document, open between its start and end events. Its
 * attributes and namespaces are known from its start tag; its content is not kept.
 */
public class FleetingParentNode extends FleetingNode {

    public FleetingParentNode(int kind, NodeName name, FleetingParentNode parent) {
        super(kind, name, null, parent);
    }
}

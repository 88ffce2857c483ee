// Stand-in for the host engine's class net.sf.saxon.s9api.XdmNode: wraps a node.
package net.sf.saxon.s9api;

import net.sf.saxon.om.NodeInfo;

public class XdmNode extends XdmValue {

    public XdmNode(NodeInfo node) {
        super(node);
    }

    public NodeInfo getUnderlyingNode() {
        return (NodeInfo) getUnderlyingValue();
    }
}

// Stand-in for the host engine's class net.sf.saxon.om.NameOfNode.
package net.sf.saxon.om;

public final class NameOfNode {

    public static NodeName makeName(NodeInfo node) {
        // Always gives a name without a fingerprint here, even for a FingerprintedNode, whose name
        // the host reports with its fingerprint.
        return new FingerprintedQName(node.getPrefix(), node.getURI(), node.getLocalPart());
    }
}

// Stand-in for the host engine's class net.sf.saxon.tree.tiny.TinyNodeImpl: an element of the one small in-memory tree
// as a TinyBuilder makes it, numbered in document order within its tree.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.Type;

public class TinyNodeImpl extends NodeImpl {

    private final int nodeNr;

    public TinyNodeImpl(NodeName name, int nodeNr) {
        super(Type.ELEMENT, name, null);
        this.nodeNr = nodeNr;
    }

    public int getNodeNumber() {
        return nodeNr;
    }
}

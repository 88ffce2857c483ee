// Stand-in for the host engine's class net.sf.saxon.pattern.NodeTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NodeInfo;

public abstract class NodeTest {

    public abstract boolean matchesNode(NodeInfo node);
}

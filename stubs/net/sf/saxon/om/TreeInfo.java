// Stand-in for the host engine's interface net.sf.saxon.om.TreeInfo.
package net.sf.saxon.om;

public interface TreeInfo {

    NodeInfo getRootNode();
}

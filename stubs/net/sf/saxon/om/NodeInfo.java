// Stand-in for the host engine's interface net.sf.saxon.om.NodeInfo.
package net.sf.saxon.om;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;

public interface NodeInfo {

    int getNodeKind();

    NodeInfo getParent();

    String getStringValue();

    TreeInfo getTreeInfo();

    /** Copy the node out as events; option bits: 1 local namespaces, 2 all namespaces, 4 type annotations. */
    void copy(Receiver out, int copyOptions, Location locationId) throws XPathException;
}

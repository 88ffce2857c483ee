// Stand-in for the host engine's interface net.sf.saxon.tree.linked.NodeFactory.
package net.sf.saxon.tree.linked;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;

public interface NodeFactory {

    /** Makes the (not yet attached) element node for a start tag. */
    ElementImpl makeElementNode(NodeInfo parent, NodeName elemName, Location location);
}

// Stand-in for the host engine's interface net.sf.saxon.tree.iter.AxisIterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;

public interface AxisIterator {

    /** The next node, or null at the end. */
    NodeInfo next();
}

// Stand-in for the host engine's interface net.sf.saxon.tree.iter.AxisIterator.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

public interface AxisIterator extends SequenceIterator {

    NodeInfo next();
}

// Stand-in for the host engine's interface net.sf.saxon.om.GroundedValue.
package net.sf.saxon.om;

import net.sf.saxon.tree.iter.UnfailingIterator;

public interface GroundedValue extends Sequence {

    Item itemAt(int n);

    int getLength();

    UnfailingIterator iterate();
}

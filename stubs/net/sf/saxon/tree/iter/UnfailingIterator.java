// Stand-in for the host engine's interface net.sf.saxon.tree.iter.UnfailingIterator: an iterator that throws no errors.
package net.sf.saxon.tree.iter;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public interface UnfailingIterator extends SequenceIterator {

    Item next();
}

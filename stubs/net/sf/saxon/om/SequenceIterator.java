// Stand-in for the host engine's interface net.sf.saxon.om.SequenceIterator.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface SequenceIterator {

    /** The next item, or null at the end. */
    Item next() throws XPathException;
}

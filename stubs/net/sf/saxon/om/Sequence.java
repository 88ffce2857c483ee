// Stand-in for the host engine's interface net.sf.saxon.om.Sequence.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface Sequence {

    SequenceIterator iterate() throws XPathException;

    /** The first item, or null if the sequence is empty. */
    default Item head() throws XPathException {
        return iterate().next();
    }
}

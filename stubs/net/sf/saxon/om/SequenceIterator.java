// Stand-in for the host engine's interface net.sf.saxon.om.SequenceIterator.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface SequenceIterator {

    /** A property bit: the iterator is a LastPositionFinder, knowing its length before it is read. */
    int LAST_POSITION_FINDER = 2;

    /** The next item, or null at the end. */
    Item next() throws XPathException;

    /** A new iterator over the same items, from the start; the stand-in's iterators cannot make one. */
    default SequenceIterator getAnother() throws XPathException {
        throw new UnsupportedOperationException("getAnother");
    }

    default int getProperties() {
        return 0;
    }

    /** Stop reading before the end. */
    default void close() {
    }
}

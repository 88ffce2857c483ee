// Stand-in for the host engine's class net.sf.saxon.om.FocusTrackingIterator: a focus over the items of another
// iterator.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public class FocusTrackingIterator implements FocusIterator {

    private final SequenceIterator base;
    private Item current;
    private int position;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    public Item next() throws XPathException {
        current = base.next();
        position = current == null ? -1 : position + 1;
        return current;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        base.close();
    }
}

// Stand-in for the host engine's class net.sf.saxon.om.FocusTrackingIterator: an iterator that is the focus, its current
// item and position moving on with each next().
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class FocusTrackingIterator extends ManualIterator {

    private final SequenceIterator base;

    public FocusTrackingIterator(SequenceIterator base) {
        this.base = base;
    }

    public Item next() {
        try {
            Item item = base.next();
            setContextItem(item);
            if (item != null) {
                incrementPosition();
            }
            return item;
        } catch (XPathException e) {
            throw new UncheckedXPathException(e);
        }
    }
}

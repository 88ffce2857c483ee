// Stand-in for the host engine's interface net.sf.saxon.evpull.EventIterator.
package net.sf.saxon.evpull;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface EventIterator {

    /**
     * Gives Items here, while Saxon's EventIterator gives PullEvent objects.
     */
    Item next() throws XPathException;
}

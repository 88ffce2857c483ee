// Stand-in for the host engine's interface net.sf.saxon.expr.sort.ItemOrderComparer.
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.Item;

public interface ItemOrderComparer {

    /** Negative, zero or positive as a comes before, is, or comes after b. */
    int compare(Item a, Item b);
}

// Stand-in for the host engine's interface net.sf.saxon.expr.ItemMappingFunction.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

public interface ItemMappingFunction {

    /** The item that the given item maps to, or null to drop it. */
    Item mapItem(Item item) throws XPathException;
}

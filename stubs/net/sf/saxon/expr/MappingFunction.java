// Stand-in for the host engine's interface net.sf.saxon.expr.MappingFunction.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public interface MappingFunction {

    /** The sequence that the given item maps to, or null for none. */
    SequenceIterator map(Item item) throws XPathException;
}

// Stand-in for the host engine's class net.sf.saxon.expr.MappingIterator: maps each item of a sequence to a
// sequence and joins the results.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class MappingIterator implements SequenceIterator {

    private final SequenceIterator base;
    private final MappingFunction action;
    private SequenceIterator results;

    public MappingIterator(SequenceIterator base, MappingFunction action) {
        this.base = base;
        this.action = action;
    }

    public Item next() throws XPathException {
        while (true) {
            Item item = results == null ? null : results.next();
            if (item != null) {
                return item;
            }
            Item nextSource = base.next();
            if (nextSource == null) {
                return null;
            }
            results = action.map(nextSource);
        }
    }
}

/*
 * Base class of generated code, in which only evaluateItem is required: iterate is derived from it
 * and process from iterate. A generated class that supplies just evaluateItem therefore still
 * answers all three calls.
 */
package com.welromex.ee.bytecode;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * The base of the classes generated for an expression: the compiler service generates evaluateItem, and
 * iterate where the expression may have more than one item; process pushes the items to the context's receiver.
 */
public abstract class GeneratedCode {

    public abstract Item evaluateItem(XPathContext context) throws XPathException;

    /**
     * This default suits expressions of at most one item. A null from evaluateItem stands for the
     * empty sequence; otherwise the item's own iterator yields that single item.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? EmptyIterator.getInstance() : item.iterate();
    }

    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        // The loop ends at the first null from next, which marks the end of the sequence. Each
        // item goes to whichever receiver the context holds at that moment.
        for (Item item; (item = iter.next()) != null; ) {
            context.getReceiver().append(item, ExplicitLocation.UNKNOWN_LOCATION, 2);
        }
    }
}

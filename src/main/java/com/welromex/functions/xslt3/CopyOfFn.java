/*
 * Implements copy-of(): copies each node of the argument, or of the context item when there is no
 * argument, into its own new tiny tree. Other items are kept as they are, and the order is
 * preserved.
 */
package com.welromex.functions.xslt3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.SequenceExtent;

/**
 * The function copy-of(): a deep copy of each node of the argument (by default the context item), with its
 * namespaces and type annotations, as the root of a new tree; other items are returned as they are
 */
public class CopyOfFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // With no argument, an absent context item is XPDY0002. This check must come before the
        // iterate() call below, which would otherwise be made on null.
        if (arguments.length == 0 && context.getContextItem() == null) {
            throw new XPathException("The context item for copy-of() is absent", "XPDY0002");
        }
        SequenceIterator iter = arguments.length == 0 ? context.getContextItem().iterate() : arguments[0].iterate();
        List<Item> result = new ArrayList<Item>();
        for (Item item; (item = iter.next()) != null; ) {
            if (item instanceof NodeInfo) {
                // A new builder is made for each node, so each copy is the root of a separate tree
                // rather than part of one shared document.
                TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
                ((NodeInfo) item).copy(builder, 6, ExplicitLocation.UNKNOWN_LOCATION);
                // The root held by the builder after the copy replaces the original node in the
                // result.
                item = builder.getCurrentRoot();
            }
            result.add(item);
        }
        return new SequenceExtent(result);
    }
}

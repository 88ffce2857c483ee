// Stand-in for the host engine's class net.sf.saxon.functions.Trace: fn:trace, its input returned as it is, each item
// (a node by its name) reported with the label to the trace destination.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class Trace extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence value = new SequenceExtent(arguments[0].iterate());
        String label = arguments.length > 1 ? arguments[1].head().getStringValue() : "";
        Logger out = context.getController().getTraceFunctionDestination();
        SequenceIterator iter = value.iterate();
        // Nothing is written for an empty input, and a node shows only its name; Saxon reports an
        // empty sequence with the label and gives a node by its path.
        for (Item item; (item = iter.next()) != null; ) {
            traceItem(item, label, out);
        }
        return value;
    }

    /** Report the item (or, where it is null, the message alone). */
    public static void traceItem(Item val, String message, Logger out) {
        out.info(val == null ? message : message + ": " + (val instanceof NodeInfo ? ((NodeInfo) val).getDisplayName() : val.getStringValue()));
    }
}

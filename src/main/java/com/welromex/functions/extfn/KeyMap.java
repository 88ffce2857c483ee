/*
 * Indexes nodes by the value of one attribute in no namespace. It produces the same key-to-nodes
 * map as index() by passing parallel key and node lists to Index.group. Within each entry, nodes
 * keep their input order.
 */
package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * key-map($nodes, $name): a map from each value of the attribute called $name (no namespace) on the nodes to the
 * nodes that carry it, in their order; nodes without the attribute are left out
 */
public class KeyMap extends VendorFunction {

    public KeyMap() {
        super("key-map", 2, SequenceType.SINGLE_ITEM, SequenceType.ANY_SEQUENCE, SequenceType.SINGLE_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String name = arguments[1].iterate().next().getStringValue();
        List<AtomicValue> keys = new ArrayList<AtomicValue>();
        List<Item> nodes = new ArrayList<Item>();
        for (Item item : Sort.items(arguments[0])) {
            // Any item that is not a node, even one among nodes, stops the whole call with a type
            // error.
            if (!(item instanceof NodeInfo)) {
                throw new XPathException("key-map() indexes nodes only", "XPTY0004");
            }
            AxisIterator atts = ((NodeInfo) item).iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                // Only attributes with an empty namespace URI match, so a prefixed attribute with
                // the same local name is not indexed.
                if (att.getLocalPart().equals(name) && att.getURI().isEmpty()) {
                    // The attribute text is the key exactly as it stands, untyped and not split on
                    // spaces, so id="a b" gives the single key "a b".
                    keys.add(new UntypedAtomicValue(att.getStringValue()));
                    nodes.add(item);
                }
            }
        }
        return Index.group(keys, nodes);
    }
}

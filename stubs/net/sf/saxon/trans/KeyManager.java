// Stand-in for the host engine's class net.sf.saxon.trans.KeyManager: the keys of a package, and the search of a
// document by key value.
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Component;
import net.sf.saxon.trace.ExpressionPresenter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class KeyManager {

    private final Map<StructuredQName, KeyDefinitionSet> keys = new HashMap<StructuredQName, KeyDefinitionSet>();

    /** Write each key's name; keys are components, which have ids in the map. */
    public void exportKeys(ExpressionPresenter out, Map<Component, Integer> componentIdMap) {
        for (StructuredQName name : keys.keySet()) {
            // Only the key's name is written here; Saxon also exports each key's definition, with
            // its match pattern and use expression.
            out.startElement("key");
            out.emitAttribute("name", name);
            out.endElement();
        }
    }

    public void addKeyDefinitionSet(KeyDefinitionSet keySet) {
        keys.put(keySet.getKeyName(), keySet);
    }

    public KeyDefinitionSet getKeyDefinitionSet(StructuredQName name) {
        return keys.get(name);
    }

    /** The nodes of the document that the key matches and whose use value has the value's string value, in document order. */
    public SequenceIterator selectByKey(KeyDefinitionSet keySet, TreeInfo doc, AtomicValue value, XPathContext context)
            throws XPathException {
        List<Item> found = new ArrayList<Item>();
        search(doc.getRootNode(), keySet, value.getStringValue(), context, found);
        return new SequenceExtent(found).iterate();
    }

    private static void search(NodeInfo node, KeyDefinitionSet keySet, String value, XPathContext context, List<Item> found)
            throws XPathException {
        if (keySet.getMatch().matchesNode(node)) {
            XPathContext c = context.newMinorContext();
            c.setContextItem(node);
            SequenceIterator uses = keySet.getUse().iterate(c);
            for (Item use; (use = uses.next()) != null; ) {
                // Values are compared as strings in this stub; Saxon compares typed key values
                // under the key's collation, and answers from an index it builds once per document
                // rather than walking the tree on each call.
                if (use.getStringValue().equals(value)) {
                    found.add(node);
                    break;
                }
            }
        }
        for (byte axis : new byte[]{AxisInfo.ATTRIBUTE, AxisInfo.CHILD}) {
            AxisIterator iter = node.iterateAxis(axis);
            for (NodeInfo n; (n = iter.next()) != null; ) {
                search(n, keySet, value, context, found);
            }
        }
    }
}

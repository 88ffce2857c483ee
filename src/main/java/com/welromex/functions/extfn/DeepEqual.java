/*
 * Compares two sequences item by item in order, recursing into nodes. An element or document
 * matches when its name, its attributes in any order and its filtered children match; any other
 * node matches when its kind, name and string value do. The flags string, read once, decides
 * through children() which children take part. Atomic values are compared with Sort.compare, after
 * Sort.items has turned both sequences into lists.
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
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * deep-equal($a, $b, $flags): fn:deep-equal (by code point) with flags: "w" leaves out whitespace-only text
 * nodes, "c" compares comments and "p" processing instructions (both left out otherwise)
 */
public class DeepEqual extends VendorFunction {

    public DeepEqual() {
        super("deep-equal", 3, SequenceType.SINGLE_BOOLEAN, SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE,
                SequenceType.SINGLE_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        String flags = arguments[2].iterate().next().getStringValue();
        return BooleanValue.get(equal(Sort.items(arguments[0]), Sort.items(arguments[1]), flags));
    }

    private static boolean equal(List<? extends Item> a, List<? extends Item> b, String flags) throws XPathException {
        // Different lengths are unequal at once; node children reach this point already filtered,
        // so the length check applies after filtering.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            Item x = a.get(i);
            Item y = b.get(i);
            if (x instanceof NodeInfo && y instanceof NodeInfo) {
                if (!equal((NodeInfo) x, (NodeInfo) y, flags)) {
                    return false;
                }
            } else if (x instanceof AtomicValue && y instanceof AtomicValue) {
                AtomicValue p = (AtomicValue) x;
                AtomicValue q = (AtomicValue) y;
                // Unequal when Sort.number gives null for one value but not the other, whatever
                // Sort.compare would say, or when Sort.compare gives a non-zero result.
                if ((Sort.number(p) == null) != (Sort.number(q) == null) || Sort.compare(p, q) != 0) {
                    return false;
                }
            } else if (x instanceof NodeInfo || y instanceof NodeInfo || x instanceof AtomicValue || y instanceof AtomicValue) {
                return false;
            } else {
                throw new XPathException("deep-equal() cannot compare function items", "FOTY0015");
            }
        }
        return true;
    }

    private static boolean equal(NodeInfo a, NodeInfo b, String flags) throws XPathException {
        int kind = a.getNodeKind();
        // Names are compared by local part and namespace URI, so prefixes do not matter.
        if (kind != b.getNodeKind() || !a.getLocalPart().equals(b.getLocalPart()) || !a.getURI().equals(b.getURI())) {
            return false;
        }
        // Attributes, text, comments and processing instructions are compared by string value
        // alone once kind and name match.
        if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
            return a.getStringValue().equals(b.getStringValue());
        }
        List<NodeInfo> attsA = children(a, AxisInfo.ATTRIBUTE, flags);
        List<NodeInfo> attsB = children(b, AxisInfo.ATTRIBUTE, flags);
        if (attsA.size() != attsB.size()) {
            return false;
        }
        // Each attribute of a must match some attribute of b, in any order; since a match needs
        // equal names, equal counts pair the attributes one to one.
        search:
        for (NodeInfo x : attsA) {
            for (NodeInfo y : attsB) {
                if (equal(x, y, flags)) {
                    continue search;
                }
            }
            return false;
        }
        // Children are compared in document order, as lists, after the filtering set by the flags.
        return equal(children(a, AxisInfo.CHILD, flags), children(b, AxisInfo.CHILD, flags), flags);
    }

    private static List<NodeInfo> children(NodeInfo node, byte axis, String flags) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator iter = node.iterateAxis(axis);
        for (NodeInfo child; (child = iter.next()) != null; ) {
            int kind = child.getNodeKind();
            // Because && binds tighter than ||, a child is dropped if it is a comment without flag
            // c, a processing instruction without flag p, or, with flag w, a text node whose
            // trimmed value is empty. So with flags w, a text node of a newline and spaces is
            // dropped, and comments are dropped too.
            if (!(kind == Type.COMMENT && flags.indexOf('c') < 0 || kind == Type.PROCESSING_INSTRUCTION && flags.indexOf('p') < 0
                    || kind == Type.TEXT && flags.indexOf('w') >= 0 && child.getStringValue().trim().isEmpty())) {
                list.add(child);
            }
        }
        return list;
    }
}

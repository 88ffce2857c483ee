/*
 * Implements snapshot(): for each node, builds one new tiny tree holding shells of the node's
 * ancestors from the root down, with the node's deep copy at the bottom. It then walks down the
 * new tree to return the copied node. An attribute is copied along with its parent's attributes
 * and then found again by name. Items that are not nodes are kept unchanged and in order.
 */
package com.welromex.functions.xslt3;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * The function snapshot(): for each node, a deep copy of the node within a copy of its ancestors, each ancestor
 * copied with its name, namespaces and attributes but no other children; the result is the copy of the node.
 * Other items are returned as they are.
 */
public class SnapshotFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = arguments[0].iterate();
        for (Item item; (item = iter.next()) != null; ) {
            result.add(item instanceof NodeInfo ? snapshot((NodeInfo) item, context) : item);
        }
        return new SequenceExtent(result);
    }

    private static NodeInfo snapshot(NodeInfo node, XPathContext context) throws XPathException {
        List<NodeInfo> ancestors = new ArrayList<NodeInfo>();
        for (NodeInfo a = node.getParent(); a != null; a = a.getParent()) {
            // Inserting at the front gives the ancestors root first, which is the order in which
            // the builder must open them.
            ancestors.add(0, a);
        }
        Builder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        Location loc = ExplicitLocation.UNKNOWN_LOCATION;
        for (NodeInfo a : ancestors) {
            // A document ancestor opens a document. Any other ancestor is treated as an element,
            // opened with its name and type annotation and followed by its attributes.
            if (a.getNodeKind() == Type.DOCUMENT) {
                builder.startDocument(0);
            } else {
                builder.startElement(NameOfNode.makeName(a), a.getSchemaType(), loc, 0);
                for (NodeInfo att : iterable(a.iterateAxis(AxisInfo.ATTRIBUTE))) {
                    att.copy(builder, 4, loc);
                }
                // startContent ends the element's start, so all attributes must be sent before it.
                builder.startContent();
            }
        }
        // An attribute node is not copied again here, because it already came with its parent's
        // attributes.
        if (node.getNodeKind() != Type.ATTRIBUTE) {
            node.copy(builder, 6, loc);
        }
        // Ancestors are closed in reverse, innermost first, mirroring the order in which they were
        // opened.
        for (int i = ancestors.size() - 1; i >= 0; i--) {
            if (ancestors.get(i).getNodeKind() == Type.DOCUMENT) {
                builder.endDocument();
            } else {
                builder.endElement();
            }
        }
        // each copied ancestor holds one child, the copy of the next; an attribute was copied with its parent
        NodeInfo copy = builder.getCurrentRoot();
        // From the root copy, one child step for each ancestor after the first lands on the copy
        // of the node's parent. For example, with document, html and body above a p, two steps
        // reach body.
        for (int i = 1; i < ancestors.size(); i++) {
            copy = copy.iterateAxis(AxisInfo.CHILD).next();
        }
        // A node with no parent was copied as the root itself, so the root copy is the result.
        if (ancestors.isEmpty()) {
            return copy;
        }
        // For an attribute, the parent copy's attributes are searched by local name and namespace
        // URI. For any other node, the parent copy's first child is the node's copy.
        for (NodeInfo n : iterable(copy.iterateAxis(node.getNodeKind() == Type.ATTRIBUTE ? AxisInfo.ATTRIBUTE : AxisInfo.CHILD))) {
            if (node.getNodeKind() != Type.ATTRIBUTE
                    || (n.getLocalPart().equals(node.getLocalPart()) && n.getURI().equals(node.getURI()))) {
                return n;
            }
        }
        return null;
    }

    /**
     * Drains the axis iterator into a list so that it can be used in a for-each loop.
     */
    private static List<NodeInfo> iterable(AxisIterator iter) {
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        for (NodeInfo n; (n = iter.next()) != null; ) {
            list.add(n);
        }
        return list;
    }
}

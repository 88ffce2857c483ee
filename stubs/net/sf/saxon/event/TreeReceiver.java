// Stand-in for the host engine's class net.sf.saxon.event.TreeReceiver: passes events on, and copies appended
// items in as events (a document node as its children, atomic values as text).
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public class TreeReceiver extends SequenceReceiver {

    private final Receiver next;

    public TreeReceiver(Receiver nextInChain) {
        // The pipeline configuration is not copied from the next receiver, so it stays null unless
        // set, unlike Saxon's TreeReceiver, whose constructor takes it from there.
        next = nextInChain;
    }

    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        if (!(item instanceof NodeInfo)) {
            // Adjacent atomic values are sent with nothing between them, unlike Saxon's
            // TreeReceiver, which separates them with a single space.
            next.characters(item.getStringValue(), locationId, 0);
        } else if (((NodeInfo) item).getNodeKind() == Type.DOCUMENT) {
            AxisIterator children = ((NodeInfo) item).iterateAxis(AxisInfo.CHILD);
            for (NodeInfo child; (child = children.next()) != null; ) {
                child.copy(next, copyNamespaces, locationId);
            }
        } else {
            ((NodeInfo) item).copy(next, copyNamespaces, locationId);
        }
    }

    public void open() throws XPathException {
        next.open();
    }

    public void startDocument(int properties) throws XPathException {
        next.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        next.endDocument();
    }

    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        next.startElement(elemName, type, location, properties);
    }

    public void namespace(NamespaceBinding binding, int properties) throws XPathException {
        next.namespace(binding, properties);
    }

    public void attribute(NodeName attName, SimpleType type, CharSequence value, Location location, int properties)
            throws XPathException {
        next.attribute(attName, type, value, location, properties);
    }

    public void endElement() throws XPathException {
        next.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        next.characters(chars, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        next.processingInstruction(name, data, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        next.comment(content, location, properties);
    }

    public void close() throws XPathException {
        next.close();
    }
}

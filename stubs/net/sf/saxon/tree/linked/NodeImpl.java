// Stand-in for the host engine's class net.sf.saxon.tree.linked.NodeImpl: the node of the one small in-memory tree
// that stands in for every tree model (document, element, attribute, text, comment and processing-instruction nodes).
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

public class NodeImpl implements NodeInfo {

    private final int kind;
    private NodeName name;
    private String value;
    private NodeImpl parent;
    private SchemaType type;
    private String systemId;
    private int lineNumber = -1;
    private final List<NodeImpl> children = new ArrayList<NodeImpl>();
    private final List<NodeImpl> attributes = new ArrayList<NodeImpl>();
    private final List<NamespaceBinding> namespaces = new ArrayList<NamespaceBinding>();

    public NodeImpl(int kind, NodeName name, String value) {
        this.kind = kind;
        this.name = name;
        this.value = value;
    }

    public int getNodeKind() {
        return kind;
    }

    public NodeInfo getParent() {
        return parent;
    }

    public NodeInfo getRoot() {
        NodeImpl node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    public TreeInfo getTreeInfo() {
        return this::getRoot;
    }

    protected void setNodeName(NodeName name) {
        this.name = name;
    }

    public String getURI() {
        return name == null ? "" : name.getURI();
    }

    public String getLocalPart() {
        return name == null ? "" : name.getLocalPart();
    }

    public String getDisplayName() {
        return name == null ? "" : name.getDisplayName();
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getBaseURI() {
        return getSystemId();
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        if (axisNumber != AxisInfo.CHILD && axisNumber != AxisInfo.ATTRIBUTE) {
            throw new UnsupportedOperationException("The stand-in tree has only the child and attribute axes");
        }
        Iterator<NodeImpl> it = (axisNumber == AxisInfo.CHILD ? children : attributes).iterator();
        return () -> {
            while (it.hasNext()) {
                NodeImpl n = it.next();
                if (nodeTest.matchesNode(n)) {
                    return n;
                }
            }
            return null;
        };
    }

    /** The value of the attribute with this namespace URI and local name, or null. */
    public String getAttributeValue(String uri, String localName) {
        for (NodeImpl att : attributes) {
            if (att.getURI().equals(uri) && att.getLocalPart().equals(localName)) {
                return att.value;
            }
        }
        return null;
    }

    /** The namespace bound to the prefix on this element or its ancestors ("" unbound default, null unbound prefix). */
    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        } else if (prefix.isEmpty() && !useDefault) {
            return "";
        }
        for (NodeImpl n = this; n != null; n = n.parent) {
            for (NamespaceBinding ns : n.namespaces) {
                if (ns.getPrefix().equals(prefix)) {
                    return ns.getURI();
                }
            }
        }
        return prefix.isEmpty() ? "" : null;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId != null || parent == null ? systemId : parent.getSystemId();
    }

    public String getStringValue() {
        if (kind != Type.DOCUMENT && kind != Type.ELEMENT) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        for (NodeImpl child : children) {
            if (child.kind == Type.TEXT || child.kind == Type.ELEMENT) {
                sb.append(child.getStringValue());
            }
        }
        return sb.toString();
    }

    public void setTypeAnnotation(SchemaType type) {
        this.type = type;
    }

    public void addNamespace(NamespaceBinding binding) {
        namespaces.add(binding);
    }

    public void addAttribute(NodeName nameCode, SimpleType attType, CharSequence value, int properties) {
        NodeImpl att = new NodeImpl(Type.ATTRIBUTE, nameCode, value.toString());
        att.type = attType;
        att.parent = this;
        attributes.add(att);
    }

    /** Adds the nodes as the last (or first) children; text next to text is merged. */
    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        int index = atStart ? 0 : children.size();
        for (NodeInfo node : source) {
            NodeImpl child = (NodeImpl) node;
            if (child.kind == Type.TEXT && index > 0 && children.get(index - 1).kind == Type.TEXT) {
                children.get(index - 1).value += child.value;
                continue;
            }
            child.parent = this;
            children.add(index++, child);
        }
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        switch (kind) {
            case Type.DOCUMENT:
                out.startDocument(0);
                copyChildren(out, copyOptions, locationId);
                out.endDocument();
                break;
            case Type.ELEMENT: {
                out.startElement(name, (copyOptions & 4) != 0 && type != null ? type : Untyped.getInstance(), locationId, 0);
                Map<String, NamespaceBinding> inScope = new LinkedHashMap<String, NamespaceBinding>();
                for (NodeImpl n = this; n != null && (copyOptions & 3) != 0; n = (copyOptions & 2) != 0 ? n.parent : null) {
                    for (NamespaceBinding ns : n.namespaces) {
                        inScope.putIfAbsent(ns.getPrefix(), ns);
                    }
                }
                for (NamespaceBinding ns : inScope.values()) {
                    out.namespace(ns, 0);
                }
                for (NodeImpl att : attributes) {
                    att.copy(out, copyOptions, locationId);
                }
                out.startContent();
                copyChildren(out, copyOptions, locationId);
                out.endElement();
                break;
            }
            case Type.ATTRIBUTE:
                out.attribute(name, (SimpleType) type, value, locationId, 0);
                break;
            case Type.TEXT:
                out.characters(value, locationId, 0);
                break;
            case Type.COMMENT:
                out.comment(value, locationId, 0);
                break;
            default:
                out.processingInstruction(name.getLocalPart(), value, locationId, 0);
        }
    }

    private void copyChildren(Receiver out, int copyOptions, Location locationId) throws XPathException {
        for (NodeImpl child : children) {
            child.copy(out, copyOptions, locationId);
        }
    }
}

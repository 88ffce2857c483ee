// Stand-in for the host engine's class net.sf.saxon.tree.linked.NodeImpl: the node of the one small in-memory tree
// that stands in for every tree model (document, element, attribute, text, comment and processing-instruction
// nodes), mutable for updates.
package net.sf.saxon.tree.linked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FingerprintedNode;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

public class NodeImpl implements MutableNodeInfo, FingerprintedNode {

    protected int kind;
    protected NodeName name;
    protected String value;
    private NodeImpl parent;
    protected SchemaType type;
    private int properties;
    private String systemId;
    private int lineNumber = -1;
    private Configuration configuration;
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
        NodeImpl root = (NodeImpl) getRoot();
        return new TreeInfo() {
            public NodeInfo getRootNode() {
                return root;
            }

            public Configuration getConfiguration() {
                return root.configuration;
            }
        };
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    protected void setNodeName(NodeName name) {
        this.name = name;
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

    /**
     * Gives the system ID and ignores any xml:base attribute, which Saxon takes into account for
     * the base URI.
     */
    public String getBaseURI() {
        return getSystemId();
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        AxisIterator all = iterateAxis(axisNumber);
        return () -> {
            for (NodeInfo n; (n = all.next()) != null; ) {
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

    /** The fingerprint of the node's name in the configuration's name pool (without one, the name's own), or -1. */
    public int getFingerprint() {
        Configuration config = getTreeInfo().getConfiguration();
        return name == null ? -1 : config == null ? name.getFingerprint()
                : config.getNamePool().allocate(getPrefix(), getURI(), getLocalPart()) & NamePool.FP_MASK;
    }

    public String getLocalPart() {
        return name == null ? "" : name.getLocalPart();
    }

    public String getURI() {
        return name == null ? "" : name.getURI();
    }

    public String getPrefix() {
        return name == null ? "" : name.getPrefix();
    }

    public SchemaType getSchemaType() {
        if (type != null) {
            return type;
        }
        return kind == Type.ATTRIBUTE ? BuiltInAtomicType.UNTYPED_ATOMIC : Untyped.getInstance();
    }

    public boolean isId() {
        return (properties & 0x800) != 0;
    }

    public boolean isIdref() {
        return (properties & 0x1000) != 0;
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

    /** The declared namespaces, with those that the names of the element and its attributes use. */
    public NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer) {
        Map<String, NamespaceBinding> bindings = new LinkedHashMap<String, NamespaceBinding>();
        for (NamespaceBinding ns : namespaces) {
            bindings.put(ns.getPrefix(), ns);
        }
        if (kind == Type.ELEMENT) {
            bindings.putIfAbsent(getPrefix(), new NamespaceBinding(getPrefix(), getURI()));
            for (NodeImpl att : attributes) {
                if (!att.getPrefix().isEmpty()) {
                    bindings.putIfAbsent(att.getPrefix(), new NamespaceBinding(att.getPrefix(), att.getURI()));
                }
            }
        }
        return bindings.values().toArray(new NamespaceBinding[0]);
    }

    /**
     * Only the child, attribute, self and descendant axes are served here; any other axis, such as
     * parent or ancestor, throws IllegalArgumentException, unlike Saxon, which serves every axis.
     */
    public AxisIterator iterateAxis(byte axisNumber) {
        switch (axisNumber) {
            case AxisInfo.CHILD:
                return iterator(children);
            case AxisInfo.ATTRIBUTE:
                return iterator(attributes);
            case AxisInfo.SELF:
                return iterator(Collections.singletonList(this));
            case AxisInfo.DESCENDANT:
                List<NodeImpl> descendants = new ArrayList<NodeImpl>();
                addDescendants(descendants);
                return iterator(descendants);
            default:
                throw new IllegalArgumentException("Axis " + axisNumber);
        }
    }

    /** The descendants, in document order. */
    private void addDescendants(List<NodeImpl> descendants) {
        for (NodeImpl child : children) {
            descendants.add(child);
            child.addDescendants(descendants);
        }
    }

    private static AxisIterator iterator(List<NodeImpl> nodes) {
        Iterator<NodeImpl> it = new ArrayList<NodeImpl>(nodes).iterator();
        return () -> it.hasNext() ? it.next() : null;
    }

    public void setTypeAnnotation(SchemaType type) {
        this.type = type;
    }

    public void addNamespace(NamespaceBinding binding) {
        namespaces.removeIf(ns -> ns.getPrefix().equals(binding.getPrefix()));
        namespaces.add(binding);
    }

    public void addAttribute(NodeName nameCode, SimpleType attType, CharSequence value, int properties) {
        NodeImpl att = new NodeImpl(Type.ATTRIBUTE, nameCode, value.toString());
        att.type = attType;
        att.properties = properties;
        att.parent = this;
        attributes.add(att);
    }

    public void removeAttribute(NodeInfo attribute) {
        if (attributes.remove(attribute)) {
            ((NodeImpl) attribute).parent = null;
        }
    }

    /** Adds the nodes as the last (or first) children; text next to text is merged. */
    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        // The inherit flag is ignored here, as it is in insertSiblings, so inserted nodes never
        // take on the new parent's namespaces, which Saxon's inherit option gives them.
        insertAt(atStart ? 0 : children.size(), source);
    }

    public void insertSiblings(NodeInfo[] source, boolean before, boolean inherit) {
        int index = parent.children.indexOf(this);
        parent.insertAt(before ? index : index + 1, source);
    }

    private void insertAt(int index, NodeInfo[] source) {
        for (NodeInfo node : source) {
            NodeImpl child = (NodeImpl) node;
            if (child.parent != null) {
                child.parent.children.remove(child);
            }
            if (child.kind == Type.TEXT && index > 0 && children.get(index - 1).kind == Type.TEXT) {
                children.get(index - 1).value += child.value;
                continue;
            }
            child.parent = this;
            children.add(index++, child);
        }
    }

    public void delete() {
        if (parent != null) {
            (kind == Type.ATTRIBUTE ? parent.attributes : parent.children).remove(this);
            parent = null;
        }
    }

    public void replace(NodeInfo[] replacement, boolean inherit) {
        insertSiblings(replacement, true, inherit);
        delete();
    }

    public void replaceStringValue(CharSequence stringValue) {
        if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
            for (NodeImpl child : children) {
                child.parent = null;
            }
            children.clear();
            if (stringValue.length() > 0) {
                insertAt(0, new NodeInfo[]{new NodeImpl(Type.TEXT, null, stringValue.toString())});
            }
        } else {
            value = stringValue.toString();
        }
    }

    public void rename(NodeName newName) {
        name = newName;
    }

    public Builder newBuilder() {
        return new TinyBuilder(null);
    }

    public void copy(Receiver out, int copyOptions, Location locationId) throws XPathException {
        switch (kind) {
            case Type.DOCUMENT:
                out.startDocument(0);
                copyChildren(out, copyOptions, locationId);
                out.endDocument();
                break;
            case Type.ELEMENT: {
                out.startElement(name, (copyOptions & 4) != 0 ? getSchemaType() : Untyped.getInstance(), locationId, 0);
                Map<String, NamespaceBinding> inScope = new LinkedHashMap<String, NamespaceBinding>();
                for (NodeImpl n = this; n != null && (copyOptions & 3) != 0; n = (copyOptions & 2) != 0 ? n.parent : null) {
                    for (NamespaceBinding ns : n.getDeclaredNamespaces(null)) {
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
                out.attribute(name, (copyOptions & 4) != 0 ? (SimpleType) getSchemaType() : BuiltInAtomicType.UNTYPED_ATOMIC,
                        value, locationId, properties);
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

// Stand-in for the host engine's class net.sf.saxon.event.Builder: receives events into the one small in-memory tree.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public abstract class Builder implements Receiver {

    protected PipelineConfiguration pipe;
    private NodeImpl root;
    private String systemId;
    private NodeImpl current;

    public Builder(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /** The document node of the tree being built. */
    protected NodeImpl makeDocument() {
        return new NodeImpl(Type.DOCUMENT, null, null);
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Ignored here, so no line numbers are kept; the host engine's builders record them when this
     * is switched on.
     */
    public void setLineNumbering(boolean lineNumbering) {
    }

    public NodeInfo getCurrentRoot() {
        return root;
    }

    public TreeInfo getTree() {
        return root.getTreeInfo();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /** Makes the node for an element; the linked tree builder lets a node factory make it. */
    protected NodeImpl makeElementNode(NodeInfo parent, NodeName elemName, Location location) {
        return new NodeImpl(Type.ELEMENT, elemName, null);
    }

    /** Forgets the tree, ready for the next one. */
    public void reset() {
        root = null;
        current = null;
    }

    private void add(NodeImpl node) {
        if (current == null) {
            root = node;
        } else {
            current.insertChildren(new NodeInfo[]{node}, false, true);
        }
    }

    public void open() {
    }

    /** Starts a new tree, except within an element, where a document copied in gives only its children. */
    public void startDocument(int properties) {
        if (current != null && current.getNodeKind() == Type.ELEMENT) {
            return;
        }
        current = root = makeDocument();
        root.setConfiguration(pipe == null ? null : pipe.getConfiguration());
        root.setSystemId(systemId);
    }

    public void endDocument() {
    }

    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) {
        NodeImpl element = makeElementNode(current, elemName, location);
        if (current == null) {
            element.setSystemId(systemId);
        }
        element.setTypeAnnotation(type);
        add(element);
        current = element;
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        current.addNamespace(namespaceBinding);
    }

    public void attribute(NodeName attName, SimpleType type, CharSequence value, Location location, int properties) {
        current.addAttribute(attName, type, value, properties);
    }

    public void endElement() {
        current = (NodeImpl) current.getParent();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (chars.length() > 0) {
            // Each characters call makes its own text node here, even right after another text
            // node; the host engine's builders join adjacent text into one node.
            add(new NodeImpl(Type.TEXT, null, chars.toString()));
        }
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
        add(new NodeImpl(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(name), data.toString()));
    }

    public void comment(CharSequence content, Location location, int properties) {
        add(new NodeImpl(Type.COMMENT, null, content.toString()));
    }

    public void close() {
    }
}

// Stand-in for the host engine's class net.sf.saxon.event.SequenceWriter: a receiver that turns what it is sent into
// items, each written on by write(): whole items as they are, and nodes sent as events once they are built.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

public abstract class SequenceWriter extends SequenceReceiver {

    private TinyBuilder builder;
    private int level = 0;

    public SequenceWriter(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    /** Write one item of the result. */
    public abstract void write(Item item) throws XPathException;

    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        if (level == 0) {
            write(item);
        } else if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(builder, copyNamespaces, locationId);
        } else {
            builder.characters(item.getStringValue(), locationId, 0);
        }
    }

    public void open() {
    }

    public void startDocument(int properties) {
        if (level++ == 0) {
            builder = new TinyBuilder(pipelineConfiguration);
        }
        builder.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        builder.endDocument();
        if (--level == 0) {
            write(builder.getCurrentRoot());
        }
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
        if (level++ == 0) {
            builder = new TinyBuilder(pipelineConfiguration);
        }
        builder.startElement(elemName, typeCode, location, properties);
    }

    /**
     * A namespace sent outside any element still goes to the builder here, unlike Saxon's
     * SequenceWriter, which writes it at level 0 as a parentless namespace node.
     */
    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        builder.namespace(namespaceBinding, properties);
    }

    /**
     * Likewise an attribute sent outside any element goes to the builder, where Saxon's
     * SequenceWriter writes it at level 0 as a parentless attribute node.
     */
    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        builder.attribute(attName, typeCode, value, location, properties);
    }

    public void endElement() throws XPathException {
        builder.endElement();
        if (--level == 0) {
            write(builder.getCurrentRoot());
        }
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (level == 0) {
            write(new NodeImpl(Type.TEXT, null, chars.toString()));
        } else {
            builder.characters(chars, location, properties);
        }
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        if (level == 0) {
            write(new NodeImpl(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(name), data.toString()));
        } else {
            builder.processingInstruction(name, data, location, properties);
        }
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        if (level == 0) {
            write(new NodeImpl(Type.COMMENT, null, content.toString()));
        } else {
            builder.comment(content, location, properties);
        }
    }

    public void close() {
    }
}

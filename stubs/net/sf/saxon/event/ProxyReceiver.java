// Stand-in for the host engine's class net.sf.saxon.event.ProxyReceiver: passes every event on, and whole items too
// (sent as events where the next receiver takes no items).
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;
    private PipelineConfiguration pipelineConfiguration;
    private String systemId;

    public ProxyReceiver(Receiver nextReceiver) {
        this.nextReceiver = nextReceiver;
    }

    public void setUnderlyingReceiver(Receiver receiver) {
        nextReceiver = receiver;
    }

    public Receiver getUnderlyingReceiver() {
        return nextReceiver;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // The pipeline is kept here only; the host engine's proxy also hands it on to the next
        // receiver.
        pipelineConfiguration = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        // Falls back to the next receiver's pipeline when none is set here, whereas the host
        // engine's proxy returns only its own.
        return pipelineConfiguration != null || nextReceiver == null
                ? pipelineConfiguration : nextReceiver.getPipelineConfiguration();
    }

    public void setSystemId(String systemId) {
        // Kept here only; the host engine's proxy also passes the system ID on to the next
        // receiver.
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        if (nextReceiver instanceof SequenceReceiver) {
            ((SequenceReceiver) nextReceiver).append(item, locationId, copyNamespaces);
        } else if (item instanceof NodeInfo) {
            ((NodeInfo) item).copy(this, copyNamespaces, locationId);
        } else {
            characters(item.getStringValue(), locationId, 0);
        }
    }

    public void open() throws XPathException {
        nextReceiver.open();
    }

    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        nextReceiver.startElement(elemName, typeCode, location, properties);
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        nextReceiver.namespace(namespaceBinding, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        nextReceiver.attribute(attName, typeCode, value, location, properties);
    }

    public void startContent() throws XPathException {
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        nextReceiver.characters(chars, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        nextReceiver.processingInstruction(name, data, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        nextReceiver.comment(content, location, properties);
    }

    public void close() throws XPathException {
        nextReceiver.close();
    }
}

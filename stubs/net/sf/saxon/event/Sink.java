// Stand-in for the host engine's class net.sf.saxon.event.Sink: discards every event.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class Sink extends SequenceReceiver {

    public Sink(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipelineConfiguration;
    }

    public void append(Item item, Location locationId, int copyNamespaces) {
    }

    public void open() {
    }

    public void startDocument(int properties) {
    }

    public void endDocument() {
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) {
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
    }

    public void endElement() {
    }

    public void characters(CharSequence chars, Location location, int properties) {
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties) {
    }

    public void comment(CharSequence content, Location location, int properties) {
    }

    public void close() {
    }
}

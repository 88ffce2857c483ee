// Stand-in for the host engine's class net.sf.saxon.event.StreamWriterToReceiver: a StAX writer whose output is
// sent to a receiver as events. Each element declares its own namespace; a NamespaceReducer after it drops the
// redundant declarations.
package net.sf.saxon.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Untyped;

public class StreamWriterToReceiver implements XMLStreamWriter {

    private static final Location NOWHERE = ExplicitLocation.UNKNOWN_LOCATION;

    private final Receiver receiver;
    private final Deque<Map<String, String>> scopes = new ArrayDeque<Map<String, String>>();
    private boolean inStartTag;

    public StreamWriterToReceiver(Receiver receiver) {
        this.receiver = receiver;
        scopes.push(new HashMap<String, String>());
    }

    private interface Event {
        void send() throws XPathException;
    }

    private void send(Event event) throws XMLStreamException {
        try {
            event.send();
        } catch (XPathException e) {
            throw new XMLStreamException(e);
        }
    }

    /** Ends the pending start tag before content or an end tag. */
    private void content() throws XMLStreamException {
        if (inStartTag) {
            inStartTag = false;
            send(receiver::startContent);
        }
    }

    public void writeStartDocument() throws XMLStreamException {
        send(() -> {
            receiver.open();
            receiver.startDocument(0);
        });
    }

    public void writeStartDocument(String version) throws XMLStreamException {
        writeStartDocument();
    }

    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        writeStartDocument();
    }

    public void writeStartElement(String localName) throws XMLStreamException {
        String uri = getNamespaceURI("");
        writeStartElement("", localName, uri == null ? "" : uri);
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        String prefix = getPrefix(namespaceURI);
        writeStartElement(prefix == null ? "" : prefix, localName, namespaceURI);
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        content();
        scopes.push(new HashMap<String, String>());
        inStartTag = true;
        send(() -> {
            receiver.startElement(new FingerprintedQName(prefix, namespaceURI, localName), Untyped.getInstance(), NOWHERE, 0);
            receiver.namespace(new NamespaceBinding(prefix, namespaceURI), 0);
        });
    }

    public void writeEmptyElement(String localName) throws XMLStreamException {
        writeStartElement(localName);
        // The element is ended at once, so attributes or namespaces written next no longer belong
        // to it; Saxon's writer, as StAX allows, keeps an empty element's tag open for them until
        // the next event.
        writeEndElement();
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        writeStartElement(namespaceURI, localName);
        writeEndElement();
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        writeStartElement(prefix, localName, namespaceURI);
        writeEndElement();
    }

    public void writeEndElement() throws XMLStreamException {
        content();
        scopes.pop();
        send(receiver::endElement);
    }

    public void writeEndDocument() throws XMLStreamException {
        content();
        // Elements still open are not ended first, unlike Saxon's writer, which writes their end
        // tags before ending the document, as XMLStreamWriter requires.
        send(receiver::endDocument);
    }

    public void close() throws XMLStreamException {
        send(receiver::close);
    }

    public void flush() {
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writeAttribute("", "", localName, value);
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws XMLStreamException {
        send(() -> receiver.attribute(new FingerprintedQName(prefix, namespaceURI, localName),
                BuiltInAtomicType.UNTYPED_ATOMIC, value, NOWHERE, 0));
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        String prefix = getPrefix(namespaceURI);
        writeAttribute(prefix == null ? "" : prefix, namespaceURI, localName, value);
    }

    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        send(() -> receiver.namespace(new NamespaceBinding(prefix, namespaceURI), 0));
    }

    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        writeNamespace("", namespaceURI);
    }

    public void writeComment(String data) throws XMLStreamException {
        content();
        send(() -> receiver.comment(data, NOWHERE, 0));
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException {
        writeProcessingInstruction(target, "");
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        content();
        send(() -> receiver.processingInstruction(target, data, NOWHERE, 0));
    }

    public void writeCData(String data) throws XMLStreamException {
        writeCharacters(data);
    }

    public void writeDTD(String dtd) throws XMLStreamException {
        throw new XMLStreamException("A DTD cannot be sent to a receiver");
    }

    public void writeEntityRef(String name) throws XMLStreamException {
        throw new XMLStreamException("An entity reference cannot be sent to a receiver");
    }

    public void writeCharacters(String text) throws XMLStreamException {
        content();
        send(() -> receiver.characters(text, NOWHERE, 0));
    }

    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        writeCharacters(new String(text, start, len));
    }

    private String getNamespaceURI(String prefix) {
        for (Map<String, String> scope : scopes) {
            if (scope.containsKey(prefix)) {
                return scope.get(prefix);
            }
        }
        return null;
    }

    public String getPrefix(String uri) {
        for (Map<String, String> scope : scopes) {
            for (Map.Entry<String, String> e : scope.entrySet()) {
                if (e.getValue().equals(uri)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    public void setPrefix(String prefix, String uri) {
        scopes.peek().put(prefix, uri);
    }

    public void setDefaultNamespace(String uri) {
        setPrefix("", uri);
    }

    public void setNamespaceContext(NamespaceContext context) {
        // Saxon's writer accepts a namespace context here and uses it as the outermost scope; this
        // stub always throws.
        throw new UnsupportedOperationException("The stand-in keeps its own namespace context");
    }

    public NamespaceContext getNamespaceContext() {
        // Saxon's writer returns its current namespace context; this stub always throws.
        throw new UnsupportedOperationException("The stand-in keeps its own namespace context");
    }

    public Object getProperty(String name) {
        throw new IllegalArgumentException("No property " + name);
    }
}

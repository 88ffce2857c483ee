/*
 * Wraps the next receiver so that every event method forwards its call through pass. On the first
 * XPathException from downstream, pass gives it to the error listener as a fatal error and then
 * drops every later event, close included. If the listener returns normally, the error goes no
 * further, and the caller sees the event succeed. If the listener throws, its TransformerException
 * is converted and rethrown. The failed flag is the only state, it is shared by all event methods,
 * and it is never cleared.
 */
package com.welromex.ee.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * A receiver that passes events on to a validator and reports an error that the validator throws to
 * an error listener, instead of letting it end the pipeline. After the first error, events are no
 * longer passed on.
 */
public class CatchingReceiver extends ProxyReceiver {

    private final ErrorListener listener;
    /**
     * Set on the first caught error; after that, pass returns at once and nothing more reaches the
     * next receiver.
     */
    private boolean failed = false;

    public CatchingReceiver(Receiver next, ErrorListener listener) {
        super(next);
        this.listener = listener;
    }

    /**
     * Lets each event method hand its forwarding call to pass as a lambda, so the catching logic
     * lives in one place.
     */
    private interface Event {
        void send() throws XPathException;
    }

    private void pass(Event event) throws XPathException {
        if (failed) {
            return;
        }
        try {
            event.send();
        } catch (XPathException e) {
            // Set before the listener is called, so later events are suppressed even if the
            // listener throws.
            failed = true;
            try {
                listener.fatalError(e);
            } catch (TransformerException t) {
                // Only the listener's exception escapes here; the caught XPathException itself is
                // not rethrown.
                throw XPathException.makeXPathException(t);
            }
        }
    }

    public void startDocument(int properties) throws XPathException {
        pass(() -> nextReceiver.startDocument(properties));
    }

    public void endDocument() throws XPathException {
        pass(() -> nextReceiver.endDocument());
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        pass(() -> nextReceiver.startElement(elemName, typeCode, location, properties));
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        pass(() -> nextReceiver.namespace(namespaceBinding, properties));
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        pass(() -> nextReceiver.attribute(attName, typeCode, value, location, properties));
    }

    public void startContent() throws XPathException {
        pass(() -> nextReceiver.startContent());
    }

    public void endElement() throws XPathException {
        pass(() -> nextReceiver.endElement());
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        pass(() -> nextReceiver.characters(chars, location, properties));
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        pass(() -> nextReceiver.processingInstruction(name, data, location, properties));
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        pass(() -> nextReceiver.comment(content, location, properties));
    }

    public void close() throws XPathException {
        pass(() -> nextReceiver.close());
    }
}

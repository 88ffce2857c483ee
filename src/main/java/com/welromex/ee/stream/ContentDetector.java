/*
 * Forwards every event to the next receiver unchanged, except when an element arrives before any
 * startDocument. In that case it first emits startDocument(0) itself, and it emits the matching
 * endDocument when the stream is closed.
 */
package com.welromex.ee.stream;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * The first stage of the pipeline that a streamed document is sent through: it detects content
 * that arrives without a document node (a source that sends only an element) and puts such content
 * in a document node, so that the watches always start from one.
 */
public class ContentDetector extends ProxyReceiver {

    private boolean documentStarted = false;
    /**
     * True only when this class supplied the startDocument, so close ends only a document it
     * started and never one the source opened itself.
     */
    private boolean documentAdded = false;

    public ContentDetector(Receiver next) {
        super(next);
    }

    @Override
    public void startDocument(int properties) throws XPathException {
        documentStarted = true;
        super.startDocument(properties);
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        if (!documentStarted) {
            // Both flags are set together; documentStarted keeps later top-level elements from
            // opening a second document.
            documentStarted = documentAdded = true;
            super.startDocument(0);
        }
        super.startElement(elemName, typeCode, location, properties);
    }

    @Override
    public void close() throws XPathException {
        // Reset before forwarding, so a repeated close does not send a second endDocument.
        if (documentAdded) {
            documentAdded = false;
            super.endDocument();
        }
        super.close();
    }
}

// Stand-in for the host engine's interface net.sf.saxon.event.Receiver.
package net.sf.saxon.event;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Unlike the host engine's interface, this one does not extend javax.xml.transform.Result, so it
 * carries no system ID, and its pipeline methods have defaults that give null and ignore the
 * argument.
 */
public interface Receiver {

    default PipelineConfiguration getPipelineConfiguration() {
        return null;
    }

    /** A receiver that keeps a pipeline configuration takes this one. */
    default void setPipelineConfiguration(PipelineConfiguration pipe) {
    }

    void open() throws XPathException;

    void startDocument(int properties) throws XPathException;

    void endDocument() throws XPathException;

    void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException;

    void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException;

    void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException;

    /** Notifies that the attributes and namespaces of the current element are complete. */
    default void startContent() throws XPathException {
    }

    void endElement() throws XPathException;

    void characters(CharSequence chars, Location location, int properties) throws XPathException;

    void processingInstruction(String name, CharSequence data, Location location, int properties) throws XPathException;

    void comment(CharSequence content, Location location, int properties) throws XPathException;

    void close() throws XPathException;
}

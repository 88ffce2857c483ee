package com.welromex.ee.validate;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StreamWriterToReceiver;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.StandardInvalidityHandler;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;

/**
 * InvalidityHandler.reportInvalidity - implementation for a basic validity reporter.
 */

public class InvalidityReportGenerator extends StandardInvalidityHandler {

    /**
     * Set only through the Destination constructor or setDestination. endReporting closes it when
     * it is non-null.
     */
    private Destination destination = null;
    private int warningCount = 0;
    private int errorCount = 0;
    private String xsdversion = "1.0";
    private String systemId = null;
    private String schemaName = null;
    /**
     * Set only when the receiver constructor is given a Builder. endReporting then returns the
     * root of the tree that was built.
     */
    private Builder builder;

    private XMLStreamWriter writer;

    /**
     * Create a Report Generator
     *
     * @param config      The Saxon Configuration
     * @param destination A Destination to write the report to
     * @throws SaxonApiException if the Destination fails
     */
    public InvalidityReportGenerator(Configuration config, Destination destination) throws SaxonApiException {
        super(config);
        this.destination = destination;
        Receiver reducer = destination.getReceiver(config);
        // Events flow from the stream writer through a NamespaceReducer, which drops redundant
        // namespace declarations, to the destination's receiver.
        reducer = new NamespaceReducer(reducer);
        writer = new StreamWriterToReceiver(reducer);
    }

    /**
     * Create a Report Generator
     *
     * @param config The Saxon Configuration
     * @param receiver A Receiver to write the report to
     * @throws XPathException if the report writer cannot be created
     */
    public InvalidityReportGenerator(Configuration config, Receiver receiver) throws XPathException {
        super(config);
        if (receiver instanceof Builder) {
            builder = (Builder) receiver;
        }
        Receiver reducer = new NamespaceReducer(receiver);
        writer = new StreamWriterToReceiver(reducer);
    }

    /**
     * Set a Destination where the report will be written.
     *
     * @param destination The destination
     * @throws SaxonApiException thrown if the destination is invalid
     */
    public void setDestination(Destination destination) throws SaxonApiException {
        // This replaces the writer. Calling it after startReporting would leave the open
        // validation-report element on the old writer, so set the destination before reporting
        // starts.
        this.destination = destination;
        Receiver reducer = destination.getReceiver(getConfiguration());
        reducer = new NamespaceReducer(reducer);
        writer = new StreamWriterToReceiver(reducer);
    }

    /**
     * Set the system id of the document being validated
     *
     * @param id The system id of the document
     */
    public void setSystemId(String id) {
        systemId = id;
    }

    /**
     * Set the schema file name in the metadata
     *
     * @param name the schema file name
     */
    public void setSchemaName(String name) {
        schemaName = name;
    }

    /**
     * Get the number of validity errors reported
     *
     * @return the number of errors
     */
    public int getErrorCount() {
        return this.errorCount;
    }

    /**
     * Get the number of validity warnings reported
     *
     * @return the number of warnings
     */
    public int getWarningCount() {
        return this.warningCount;
    }

    /**
     * Set the XSD Version used for validation
     *
     * @param version the XSD version
     */
    public void setXsdVersion(String version) {
        xsdversion = version;
    }

    /**
     * Return the XMLStreamWriter used by this report
     *
     * @return the XMLStreamWriter
     */
    public XMLStreamWriter getWriter() {
        return writer;
    }

    /**
     * The report method to report the invalidity to wherever its destination is.
     *
     * @param failure the invalidity to be reported
     * @throws XPathException rethrown if reporting the invalidity errors
     */
    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        // The error is counted before anything is written, so a write failure still counts toward
        // the total in the metadata.
        errorCount++;
        try {
            writer.writeStartElement("error");
            // A line number of -1 means unknown. Columns are written only when they are at least
            // 0.
            if (failure.getLineNumber() != -1) {
                writer.writeAttribute("line", String.valueOf(failure.getLineNumber()));
            }
            if (failure.getColumnNumber() > -1) {
                writer.writeAttribute("column", String.valueOf(failure.getColumnNumber()));
            }
            if (failure.getPath() != null) {
                writer.writeAttribute("path", failure.getPath().toString());
            }
            // The system id is written per error only when it differs from the document named on
            // the report root. This keeps the common case from being repeated on every error.
            if (failure.getSystemId() != null && !failure.getSystemId().equals(systemId)) {
                writer.writeAttribute("system-id", failure.getSystemId());
            }
            if (failure.getSchemaPart() != -1) {
                writer.writeAttribute("xsd-part", String.valueOf(failure.getSchemaPart()));
            }
            // Presence is tested on the constraint name, but the attribute holds the full
            // constraint reference.
            if (failure.getConstraintName() != null) {
                writer.writeAttribute("constraint", failure.getConstraintReference());
            }
            if (failure.getContextPath() != null) {
                writer.writeAttribute("context-path", failure.getContextPath().toString());
            }
            writer.writeCharacters(failure.getMessage());
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Get the Destination where the report is to be written.
     *
     * @return the Destination
     */
    public Destination getDestination() {
        return destination;
    }

    /**
     * Guards against writing a second document start and root element when startReporting is
     * called again. endReporting requires it to be true.
     */
    boolean started = false;
    /**
     * Start the report.
     *
     * @param systemId the system id of the document being reported
     * @throws XPathException if there is an error creating the report
     */
    @Override
    public void startReporting(String systemId) throws XPathException {
        // The system id is updated even on repeated calls, and later errors are compared against
        // the latest value.
        this.systemId = systemId;
        if (!started) {
            try {
                started = true;
                writer.writeStartDocument();
                writer.setDefaultNamespace("http://saxon.sf.net/ns/validation");
                writer.writeStartElement("http://saxon.sf.net/ns/validation", "validation-report");
                if (systemId != null) {
                    writer.writeAttribute("system-id", systemId);
                }
            } catch (XMLStreamException e) {
                throw new XPathException(e);
            }
        }
    }

    /**
     * End the report
     * @return the root node of the report if the report was written to a Builder
     * @throws XPathException if there is an error ending the report
     */
    @Override
    public Sequence endReporting() throws XPathException {
        // The metadata is written before the root element is closed, so it ends up as the last
        // child of validation-report, after all error elements.
        createMetaData();
        try {
            if (!started) throw new IllegalStateException("Reporting not started");
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
            // Only a Destination given through the constructor or setDestination is closed here. A
            // plain Receiver is left to the caller.
            if (destination != null) {
                destination.close();
            }
        } catch (XMLStreamException e) {
            throw new XPathException(e);
        } catch (SaxonApiException e) {
            throw new XPathException(e);
        }
        // When writing to a Builder, the report tree is returned. Otherwise the result comes from
        // the superclass.
        if (builder != null) {
            return builder.getCurrentRoot();
        }
        return super.endReporting();
    }

    /**
     * Create the meta-data section of the report and write it to the destination.
     *
     * @throws XPathException if there is an error writing the meta-data
     */
    public void createMetaData() throws XPathException {
        try {
            writer.writeStartElement("meta-data");
            writer.writeStartElement("validator");
            writer.writeAttribute("name", Version.getProductName() + "-" + getConfiguration().getEditionCode());
            writer.writeAttribute("version", Version.getProductVersion());
            writer.writeEndElement();
            writer.writeStartElement("results");
            // Counts are taken at the end of reporting, so they cover every reportInvalidity call
            // before this point.
            writer.writeAttribute("errors", "" + errorCount);
            writer.writeAttribute("warnings", "" + warningCount);
            writer.writeEndElement();
            writer.writeStartElement("schema");
            if (schemaName != null) {
                writer.writeAttribute("file", schemaName);
            }
            writer.writeAttribute("xsd-version", xsdversion);
            writer.writeEndElement();
            writer.writeStartElement("run");
            // Records when the report was finished.
            writer.writeAttribute("at", DateTimeValue.getCurrentDateTime(null).getStringValue());
            writer.writeEndElement();
            writer.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new XPathException(ex);
        }
    }

}

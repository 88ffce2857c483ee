package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;


import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * What the validators of one validation episode share: the pipeline configuration (whose error listener receives
 * the validation errors), the start tag buffer in front of the validators, and the count of errors reported.
 */
public class ValidationContext {

    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final PipelineConfiguration pipe;
    private StartTagBufferEE startTagBuffer;
    private Controller controller;
    private int errorCount = 0;

    public ValidationContext(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public EnterpriseConfiguration getConfiguration() {
        return (EnterpriseConfiguration) pipe.getConfiguration();
    }

    public void setStartTagBuffer(StartTagBufferEE buffer) {
        startTagBuffer = buffer;
    }

    public StartTagBufferEE getStartTagBuffer() {
        return startTagBuffer;
    }

    /**
     * Get the controller under which expressions evaluated during validation run
     *
     * @return the controller (one for this episode, made on first use)
     */
    public Controller getController() {
        if (controller == null) {
            controller = new Controller(pipe.getConfiguration());
        }
        return controller;
    }

    /**
     * Get the type named by the xsi:type attribute of the element whose start tag is buffered
     *
     * @return the type, or null if there is no xsi:type attribute (or it names no known type, which is reported)
     * @throws XPathException if the error listener gives up on the error
     */
    public SchemaType getXSIType() throws XPathException {
        String value = startTagBuffer == null ? null : startTagBuffer.getAllAttributes().getValue(XSI, "type");
        if (value == null) {
            return null;
        }
        try {
            StructuredQName name = StructuredQName.fromLexicalQName(value, true, false, startTagBuffer);
            SchemaType type = getConfiguration().getSchemaType(name);
            if (type != null) {
                return type;
            }
            reportError(new ValidationFailure("Unknown type " + name.getDisplayName() + " in xsi:type"),
                    startTagBuffer.getElementLocation());
        } catch (XPathException e) {
            reportError(new ValidationFailure("Invalid xsi:type " + value + ": " + e.getMessage()),
                    startTagBuffer.getElementLocation());
        }
        return null;
    }

    /**
     * Report a validation error to the error listener and count it. Validation goes on unless the listener
     * throws.
     *
     * @param failure  the error
     * @param location where it was found, used if the failure has no location of its own
     * @throws XPathException if the error listener throws
     */
    public void reportError(ValidationFailure failure, javax.xml.transform.SourceLocator location) throws XPathException {
        errorCount++;
        if (failure.getLocator() == null) {
            failure.setLocator(location);
        }
        try {
            pipe.getErrorListener().error(failure.makeException());
        } catch (UncheckedXPathException e) {
            throw e.getXPathException();
        }
    }

    public int getErrorCount() {
        return errorCount;
    }
}

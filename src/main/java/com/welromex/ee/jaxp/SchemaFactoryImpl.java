/*
 * Implements the JAXP SchemaFactory on top of the enterprise schema compiler. newSchema makes a
 * new compiler from the shared configuration, installs the current error handler and resource
 * resolver on its pipeline, compiles each source in turn and wraps the last result in a
 * SchemaReference. Handler exceptions leave the compiler as unchecked exceptions, and
 * toSAXException turns them back into the original SAXException.
 */
package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.LSSchemaResolver;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The JAXP SchemaFactory for W3C XML Schema: it compiles schema documents with the schema compiler of an
 * {@link EnterpriseConfiguration} and returns a {@link Schema} whose validators are {@link ValidatorImpl}s.
 * Schema errors go to the error handler; without one, the first error ends compilation with a SAXException.
 */
public class SchemaFactoryImpl extends SchemaFactory {

    /** The error handler used when none is set: warnings are ignored, the first error is thrown. */
    public static final ErrorHandler DRACONIAN_ERROR_HANDLER = new ErrorHandler() {
        // Warnings are dropped, so only errors and fatal errors stop compilation.
        public void warning(SAXParseException exception) {
        }

        public void error(SAXParseException exception) throws SAXException {
            // Rethrowing the parse exception itself lets toSAXException hand that same object back
            // to the caller of newSchema.
            throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    };

    /**
     * Shared by every schema and validator this factory makes.
     */
    private final EnterpriseConfiguration config;
    /**
     * Null means the draconian handler is used.
     */
    private ErrorHandler errorHandler;
    private LSResourceResolver resourceResolver;

    public SchemaFactoryImpl() {
        this(new EnterpriseConfiguration());
    }

    public SchemaFactoryImpl(EnterpriseConfiguration config) {
        this.config = config;
    }

    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        // Both the XSD 1.0 namespace and the 1.1 language URI are accepted; null or any other
        // string gives false.
        return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(schemaLanguage)
                || "http://www.w3.org/XML/XMLSchema/v1.1".equals(schemaLanguage);
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    public Schema newSchema(Source[] schemas) throws SAXException {
        // A new compiler for each call, so documents read in one call never reach a schema built
        // by another call.
        SchemaCompiler compiler = config.makeSchemaCompiler();
        PipelineConfiguration pipe = compiler.getPipelineConfiguration();
        // The handler and resolver are read now; setting them later affects only later calls.
        pipe.setErrorListener(new ErrorListenerWrappingErrorHandler(errorHandler == null ? DRACONIAN_ERROR_HANDLER : errorHandler));
        if (resourceResolver != null) {
            pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, config));
        }
        try {
            // With an empty array the loop never runs, and an empty PreparedSchema for the
            // configuration is wrapped.
            PreparedSchema result = new PreparedSchema(config);
            for (Source source : schemas) {
                // the compiler keeps what it has read, so each result holds every schema so far
                result = compiler.compile(source);
            }
            return new SchemaReference(config, result);
        } catch (SchemaException | UncheckedXPathException e) {
            // SchemaException comes from compilation itself, and UncheckedXPathException from a
            // handler that threw inside the listener.
            throw toSAXException(e);
        }
    }

    /**
     * Schemas found through xsi:schemaLocation are not supported: a schema must be given
     */
    public Schema newSchema() {
        throw new UnsupportedOperationException("A schema must be supplied: xsi:schemaLocation is not used");
    }

    /**
     * Find the SAXException (thrown by an error handler) at the root of an exception, or wrap the exception
     *
     * @param e the exception
     * @return the SAXException
     */
    static SAXException toSAXException(Exception e) {
        // Walks the cause chain and returns the first SAXException found, so a handler's exception
        // comes back unchanged even under several wrappers.
        for (Throwable t = e; t != null; ) {
            if (t instanceof SAXException) {
                return (SAXException) t;
            }
            Throwable next = t instanceof TransformerException ? ((TransformerException) t).getException() : null;
            // A TransformerException's wrapped exception is preferred, with getCause as the
            // fallback; a link that points to itself ends the walk.
            t = next != null && next != t ? next : t.getCause() != t ? t.getCause() : null;
        }
        // No SAXException was found in the chain, so e is wrapped, keeping its message and e
        // itself as the cause.
        return new SAXException(e.getMessage(), e);
    }

    /**
     * An error listener that reports to a SAX ErrorHandler: each error becomes a SAXParseException with the
     * location of the error. If the handler throws, the exception comes back as an UncheckedXPathException.
     */
    public static class ErrorListenerWrappingErrorHandler implements UnfailingErrorListener {

        private final ErrorHandler handler;

        public ErrorListenerWrappingErrorHandler(ErrorHandler handler) {
            this.handler = handler;
        }

        public ErrorHandler getErrorHandler() {
            return handler;
        }

        /**
         * Without a locator, the public and system ids are null and the line and column are -1.
         */
        private static SAXParseException toParseException(TransformerException e) {
            SourceLocator loc = e.getLocator();
            return loc == null ? new SAXParseException(e.getMessage(), null, null, -1, -1, e)
                    : new SAXParseException(e.getMessage(), loc.getPublicId(), loc.getSystemId(), loc.getLineNumber(),
                    loc.getColumnNumber(), e);
        }

        public void warning(TransformerException exception) {
            try {
                handler.warning(toParseException(exception));
            } catch (SAXException e) {
                // These listener methods declare no checked exception, so the handler's
                // SAXException is carried out inside an XPathException and an unchecked wrapper,
                // which newSchema catches and unwraps.
                throw new UncheckedXPathException(new XPathException(e));
            }
        }

        public void error(TransformerException exception) {
            try {
                handler.error(toParseException(exception));
            } catch (SAXException e) {
                throw new UncheckedXPathException(new XPathException(e));
            }
        }

        public void fatalError(TransformerException exception) {
            try {
                handler.fatalError(toParseException(exception));
            } catch (SAXException e) {
                throw new UncheckedXPathException(new XPathException(e));
            }
        }
    }
}

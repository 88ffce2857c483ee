package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.sdoc.LSSchemaResolver;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.validation.Validator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.type.SchemaException;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Implementation of the JAXP Validator interface for schema validation
 */

public class ValidatorImpl extends Validator {

    private PipelineConfiguration pipe;

    /**
     * Create a ValidatorImpl.
     *
     * @param pipe   the pipeline data
     * @param schema a PreparedSchema object, the result of Saxon schema compilation
     */
    public ValidatorImpl(PipelineConfiguration pipe, PreparedSchema schema) {
        // The schema is added to the pipeline's configuration, which must be an
        // EnterpriseConfiguration for the cast to succeed. A SchemaException cannot leave a
        // constructor here, so only its message is rethrown, unchecked.
        try {
            this.pipe = pipe;
            EnterpriseConfiguration config = (EnterpriseConfiguration) pipe.getConfiguration();
            config.addSchema(schema);
            // Installs the default draconian handler, so a new validator stops at the first error
            // and getErrorHandler reports null.
            setErrorHandler(null);
        } catch (SchemaException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    /**
     * Reset the Validator to its initial state. In Saxon this method does nothing.
     */

    public void reset() {
    }

    /**
     * Validate a Source, sending the validated events to a Result.
     *
     * @param source the XML source document. Validation failures detected by the Validator
     *               will cause a SAXException to be thrown.
     * @param result the destination of the validated events, or null if the events are to be discarded
     */

    public void validate(Source source, Result result)
            throws SAXException, IOException {

        try {
            Receiver out;
            // A null result discards the validated events into a Sink. Otherwise a serializer
            // receiver is built with empty output Properties.
            if (result == null) {
                out = new Sink(pipe);
            } else {
                SerializerFactory sf = pipe.getConfiguration().getSerializerFactory();
                out = sf.getReceiver(result, pipe, new Properties());
            }
            ParseOptions options = new ParseOptions();
            options.setSchemaValidationMode(1);
            Sender.send(source, out, options);
        } catch (TransformerException e) {
            // Unwraps the cause so callers see the underlying SAXException or IOException
            // directly. Any other cause is wrapped in a new SAXException.
            if (e.getException() instanceof SAXException) {
                throw (SAXException) e.getException();
            }
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            }
            throw new SAXException(e);
        }
    }

    /**
     * Set the ErrorHandler for receiving reports of validation errors. If an ErrorHandler
     * is registered, all errors found during validation are reported to this error handler.
     * If no ErrorHandler is registered, the first error causes a SAXException to be thrown,
     * which effectively terminates the validation episode.
     *
     * @param errorHandler the error handler to be used. If this is null,
     *                     the system reverts to its default behaviour of reporting the first validation error
     *                     as an exception.
     */

    public void setErrorHandler(ErrorHandler errorHandler) {
        // Null means the draconian handler rather than no handler, so the pipeline always has an
        // error listener.
        if (errorHandler == null) {
            errorHandler = SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER;
        }
        pipe.setErrorListener(new SchemaFactoryImpl.ErrorListenerWrappingErrorHandler(errorHandler));
    }

    /**
     * Get the ErrorHandler in use
     *
     * @return the ErrorHandler registered using {@link #setErrorHandler}, or
     * null if none has been registered.
     */

    public ErrorHandler getErrorHandler() {
        ErrorListener listener = pipe.getErrorListener();
        if (listener instanceof SchemaFactoryImpl.ErrorListenerWrappingErrorHandler) {
            ErrorHandler eh = ((SchemaFactoryImpl.ErrorListenerWrappingErrorHandler) listener).getErrorHandler();
            // The draconian handler is reported as null, so after setErrorHandler(null) this
            // returns null as documented.
            return eh == SchemaFactoryImpl.DRACONIAN_ERROR_HANDLER ? null : eh;
        } else {
            return null;
        }
    }

    /**
     * Register a LSResourceResolver which can be used to locate any external resources needed
     * during the validation (for example, DTDs, external schema documents, imported schema
     * documents).
     *
     * @param resourceResolver a {@link org.w3c.dom.ls.LSResourceResolver}
     */

    public void setResourceResolver(LSResourceResolver resourceResolver) {
        // The same LSResourceResolver serves two purposes: resources read during validation
        // through the URI resolver, and schema documents through the schema resolver.
        pipe.setURIResolver(new URIResourceResolver(resourceResolver));
        pipe.setSchemaURIResolver(new LSSchemaResolver(resourceResolver, pipe.getConfiguration()));
    }

    /**
     * Get the currently-registered ResourceResolver
     *
     * @return the resource resolver previously set using
     * {@link #setResourceResolver}, or null if none has been set.
     */

    public LSResourceResolver getResourceResolver() {
        URIResolver resolver = pipe.getURIResolver();
        // Only a resolver installed by setResourceResolver is returned; any other URIResolver on
        // the pipeline gives null.
        if (resolver instanceof URIResourceResolver) {
            return ((URIResourceResolver) resolver).getLSResourceResolver();
        } else {
            return null;
        }
    }

    /**
     * Get the Saxon configuration. This is a Saxon-specific method that is not part of the JAXP
     * interface
     *
     * @return the current {@link net.sf.saxon.Configuration}
     */

    public Configuration getConfiguration() {
        return pipe.getConfiguration();
    }

    /**
     * Look up the value of a named property
     * @param name the name of the property being requested
     * @return the value of the property
     * @throws org.xml.sax.SAXNotSupportedException if the property is not recognized or cannot be retrieved
     */

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        // IllegalArgumentException from the configuration becomes SAXNotSupportedException.
        // SAXNotRecognizedException is never thrown here.
        try {
            return pipe.getConfiguration().getConfigurationProperty(name);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }

    /**
     * Set the value of a named property
     * @param name the name of the property being set
     * @param object the value of the property
     * @throws org.xml.sax.SAXNotSupportedException if the property is not recognized or cannot be set
     */

    public void setProperty(String name, Object object) throws SAXNotRecognizedException, SAXNotSupportedException {
        // The property is set on the Configuration itself, not on this validator alone.
        try {
            pipe.getConfiguration().setConfigurationProperty(name, object);
        } catch (IllegalArgumentException err) {
            throw new SAXNotSupportedException(err.getMessage());
        }
    }



}

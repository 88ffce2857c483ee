/*
 * Compiles XSD schema documents into a PreparedSchema. compile has SchemaReader load the
 * documents, building per-namespace schemas through getSchema and recording each document in
 * documents so that a loop of includes or imports is not followed twice. It then fixes up each
 * namespace's schema and validates only if fixup found no errors, before merging everything into
 * one result. Lookups by name search a directly set schema, then the name's namespace, then the
 * configuration's super schema; types finally fall back to the built-ins. Every error goes through
 * error, which counts it for the final decision.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.schema.sdoc.XSDSchema;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * The schema compiler. It reads schema documents (following their includes and imports) into schema-document
 * trees, which build the components for each target namespace; then it resolves the references between the
 * components (fixup), checks them, and returns them as one {@link PreparedSchema}. Errors go to the error
 * listener of its pipeline configuration with their locations, and are counted; compilation fails at the end if
 * any were found.
 */
public class SchemaCompiler {

    private final EnterpriseConfiguration config;
    /**
     * The error listener is kept on this pipeline configuration, not on the compiler.
     */
    private PipelineConfiguration pipe;
    private final int languageVersion;
    private int errorCount = 0;
    /**
     * One schema per target namespace, in the order first requested; compile fixes up, validates
     * and merges them in that order.
     */
    private final Map<String, SingleNamespaceSchema> schemas = new LinkedHashMap<String, SingleNamespaceSchema>();
    /**
     * Searched before the namespace schemas, so its components take precedence over ones of the
     * same name being compiled.
     */
    private PreparedSchema preparedSchema;
    /**
     * A null value means the document is still being read, and a schema means it is done;
     * isKnownDocument treats both as known.
     */
    private final Map<String, XSDSchema> documents = new HashMap<String, XSDSchema>();

    /**
     * Create a schema compiler; it compiles the XSD version set in the configuration
     *
     * @param config the configuration
     */
    public SchemaCompiler(EnterpriseConfiguration config) {
        this.config = config;
        this.pipe = config.makePipelineConfiguration();
        this.languageVersion = config.getXsdVersion();
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Get the version of XSD in use
     *
     * @return 10 for XSD 1.0, 11 for XSD 1.1
     */
    public int getLanguageVersion() {
        return languageVersion;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Set the error listener to which schema errors and warnings are reported
     *
     * @param listener the listener
     */
    public void setErrorListener(ErrorListener listener) {
        // Sets the listener on the current pipeline configuration only, so
        // setPipelineConfiguration must come first or a listener set earlier is left on the
        // replaced one.
        pipe.setErrorListener(listener);
    }

    /**
     * Report a schema error. It is counted, and compilation goes on unless the error listener throws.
     *
     * @param message  the message
     * @param location where the error is, or null
     * @throws SchemaException if the error listener throws
     */
    public void error(String message, Location location) throws SchemaException {
        // Counted before reporting, so the error counts toward failure even when the listener ends
        // compilation by throwing.
        errorCount++;
        SchemaException err = new SchemaException(message, location);
        try {
            pipe.getErrorListener().error(err);
        } catch (UncheckedXPathException e) {
            // A listener failure that arrives as UncheckedXPathException ends compilation as a
            // SchemaException wrapping its cause.
            throw new SchemaException(e.getXPathException());
        }
    }

    /**
     * Report a warning
     *
     * @param message  the message
     * @param location where it applies, or null
     */
    public void warning(String message, Location location) {
        try {
            // Unlike error, nothing is counted, and a failure in the listener is ignored.
            pipe.getErrorListener().warning(new SchemaException(message, location));
        } catch (UncheckedXPathException e) {
            // a warning does not stop compilation
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Record that a schema document is being read, so that an include or import that leads back to it is not
     * followed again
     *
     * @param systemId the document's URI
     */
    public void setBeingRead(String systemId) {
        // The null value marks the document as being read but not finished.
        documents.put(systemId, null);
    }

    /**
     * Record that a schema document has been read and processed
     *
     * @param systemId the document's URI
     * @param schema   its xs:schema element
     */
    public void markAsRead(String systemId, XSDSchema schema) {
        documents.put(systemId, schema);
    }

    /**
     * Ask whether a schema document is being or has been read
     *
     * @param systemId the document's URI
     * @return true if it has been seen already
     */
    public boolean isKnownDocument(String systemId) {
        return documents.containsKey(systemId);
    }

    /**
     * Use a schema built directly from components; its components are found by name during fixup
     *
     * @param schema the schema
     */
    public void setPreparedSchema(PreparedSchema schema) {
        preparedSchema = schema;
    }

    /**
     * Get (creating it if need be) the schema being built for a target namespace
     *
     * @param targetNamespace the namespace, "" for none
     * @return the schema for it
     */
    public SingleNamespaceSchema getSchema(String targetNamespace) {
        // Creates and remembers an empty schema the first time a namespace is asked for.
        return schemas.computeIfAbsent(targetNamespace, ns -> new SingleNamespaceSchema(config, ns));
    }

    private PreparedSchema[] sources(StructuredQName name) {
        // The search order for every lookup: for a name in namespace "urn:a", the set schema, then
        // the schema for "urn:a", then the configuration's super schema. Any of the three may be
        // null and is then skipped.
        return new PreparedSchema[]{preparedSchema, schemas.get(name.getURI()), config.getSuperSchema()};
    }

    /**
     * Find a type by name: among the components being compiled, those already loaded and the built-in types
     * (xs:dateTimeStamp only under XSD 1.1)
     *
     * @param name the type name
     * @return the type, or null
     */
    public SchemaType getSchemaType(StructuredQName name) {
        for (PreparedSchema s : sources(name)) {
            // The first source holding the name wins.
            if (s != null && s.getSchemaType(name) != null) {
                return s.getSchemaType(name);
            }
        }
        SchemaType t = config.getSchemaType(name);
        // Under version 10, the built-in type with fingerprint 575 is treated as not found.
        return t != null && t.getFingerprint() == 575 && languageVersion == 10 ? null : t;
    }

    public ElementDecl getElementDecl(StructuredQName name) {
        for (PreparedSchema s : sources(name)) {
            if (s != null && s.getElementDecl(name) != null) {
                return s.getElementDecl(name);
            }
        }
        return null;
    }

    public AttributeDecl getAttributeDecl(StructuredQName name) {
        for (PreparedSchema s : sources(name)) {
            if (s != null && s.getAttributeDecl(name) != null) {
                return s.getAttributeDecl(name);
            }
        }
        return null;
    }

    public ModelGroup getModelGroup(StructuredQName name) {
        for (PreparedSchema s : sources(name)) {
            if (s != null && s.getModelGroup(name) != null) {
                return s.getModelGroup(name);
            }
        }
        return null;
    }

    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        for (PreparedSchema s : sources(name)) {
            if (s != null && s.getAttributeGroup(name) != null) {
                return s.getAttributeGroup(name);
            }
        }
        return null;
    }

    /**
     * Compile the schema whose top-level schema document is given, with everything it includes and imports
     *
     * @param source the schema document
     * @return the compiled schema
     * @throws SchemaException if the schema has errors (each reported to the error listener first)
     */
    public PreparedSchema compile(Source source) throws SchemaException {
        // Reading fills schemas and documents, and reports what it finds through error.
        SchemaReader.read(source, this, pipe, null);
        for (SingleNamespaceSchema s : schemas.values()) {
            s.fixup(this);
        }
        // Validation is skipped after fixup errors, since unresolved references would bring
        // further errors.
        if (errorCount == 0) {
            for (SingleNamespaceSchema s : schemas.values()) {
                s.validate(this);
            }
        }
        if (errorCount > 0) {
            // One error gives "One error was found while compiling the schema"; three give "3
            // errors were found while compiling the schema".
            throw new SchemaException((errorCount == 1 ? "One error was" : errorCount + " errors were")
                    + " found while compiling the schema");
        }
        // A fresh schema, so the per-namespace schemas are merged into it and left as they are.
        PreparedSchema result = new PreparedSchema(config);
        for (SingleNamespaceSchema s : schemas.values()) {
            result.addComponents(s);
        }
        return result;
    }
}

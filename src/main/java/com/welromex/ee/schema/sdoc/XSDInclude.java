/*
 * Reads the document named by an xs:include and checks its target namespace against this one.
 * readReferencedDocument is shared with XSDImport: it resolves the location relative to the
 * referrer's base URI, skips documents already known to the compiler, and reads the rest,
 * reporting every failure against the referring element.
 */
package com.welromex.ee.schema.sdoc;

import javax.xml.transform.Source;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:include element: the schema document at @schemaLocation is read into the same target namespace (a
 * document without a target namespace takes this one).
 */
public class XSDInclude extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("schemaLocation", "id");
        if (att("schemaLocation") == null) {
            error("xs:include must have @schemaLocation");
        }
    }

    public void validate() throws SchemaException {
        // Tested again because a missing @schemaLocation is only reported in prepareAttributes.
        if (att("schemaLocation") != null) {
            XSDSchema included = readReferencedDocument(this, att("schemaLocation"), getTargetNamespace());
            if (included != null && !included.getTargetNamespace().equals(getTargetNamespace())) {
                error("The included schema document has target namespace \"" + included.getTargetNamespace()
                        + "\", not \"" + getTargetNamespace() + "\"");
            }
        }
    }

    /**
     * Read a schema document referred to by xs:include or xs:import, unless it has been read already
     *
     * @param referrer the referring element
     * @param location the schemaLocation
     * @param namespace the target namespace expected
     * @return the xs:schema element of the document, or null if it was not read now
     * @throws SchemaException if the error listener gives up on an error
     */
    static XSDSchema readReferencedDocument(SchemaElement referrer, String location, String namespace)
            throws SchemaException {
        Source source;
        try {
            source = SchemaReader.getSource(referrer.getBaseURI(), location, referrer.compiler.getPipelineConfiguration(),
                    namespace);
        } catch (SchemaException e) {
            // A location that cannot be resolved is reported and yields null, so callers skip
            // their namespace check.
            referrer.error("Cannot resolve the schema location " + location + ": " + e.getMessage());
            return null;
        }
        // A document whose system id the compiler already knows is not read again, and null is
        // returned.
        if (source == null || referrer.compiler.isKnownDocument(source.getSystemId())) {
            return null;
        }
        try {
            // The document's xs:schema element is returned so the caller can compare target
            // namespaces.
            return SchemaReader.read(source, referrer.compiler, referrer.compiler.getPipelineConfiguration(), referrer)
                    .getSchemaElement();
        } catch (SchemaException e) {
            referrer.error("Cannot read the schema document " + location + ": " + e.getMessage());
            return null;
        }
    }
}

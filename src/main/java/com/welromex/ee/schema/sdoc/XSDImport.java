/*
 * Checks an xs:import and, when it has @schemaLocation, reads that document and compares its
 * target namespace with @namespace.
 */
package com.welromex.ee.schema.sdoc;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:import element: components of another target namespace are used; the schema document at
 * @schemaLocation, if given, is read for them.
 */
public class XSDImport extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("namespace", "schemaLocation", "id");
    }

    public void validate() throws SchemaException {
        // An absent @namespace means no namespace, the empty string.
        String ns = getAttributeValue("", "namespace") == null ? "" : getAttributeValue("", "namespace");
        if (ns.equals(getTargetNamespace())) {
            error("A schema document cannot import its own target namespace");
            return;
        }
        if (att("schemaLocation") != null) {
            XSDSchema imported = XSDInclude.readReferencedDocument(this, att("schemaLocation"), ns);
            // A null result, for a document already known or one that failed to load, skips the
            // comparison.
            if (imported != null && !imported.getTargetNamespace().equals(ns)) {
                error("The imported schema document has target namespace \"" + imported.getTargetNamespace()
                        + "\", not \"" + ns + "\"");
            }
        }
    }
}

/*
 * Checks a facet element and turns it into a Facet named by the element's local part, with its
 * @value.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;

import net.sf.saxon.type.SchemaException;

/**
 * A facet element (xs:enumeration, xs:pattern, xs:minInclusive, ...) within a restriction.
 */
public class XSDFacet extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("value", "fixed", "id");
        if (getAttributeValue("", "value") == null) {
            error(getDisplayName() + " must have a value");
        }
        // Whether the local name is a facet depends on the compiler's language version; 10 is
        // reported as XSD 1.0, anything else as 1.1.
        if (!Facet.isFacetName(getLocalPart(), compiler.getLanguageVersion())) {
            error(getDisplayName() + " is not a facet in XSD " + (compiler.getLanguageVersion() == 10 ? "1.0" : "1.1"));
        }
    }

    /**
     * Get the facet
     *
     * @return the facet this element declares
     */
    public Facet getFacet() {
        String value = getAttributeValue("", "value");
        // A missing value, already reported in prepareAttributes, becomes an empty string.
        return new Facet(getLocalPart(), value == null ? "" : value, getLocation());
    }
}

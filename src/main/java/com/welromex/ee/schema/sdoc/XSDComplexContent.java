/*
 * Fills in a complex type from an xs:complexContent element: its single xs:restriction or
 * xs:extension child gives the base type reference and derivation method, and that child's
 * non-facet, non-simple-type children are read as the content model.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:complexContent element: the complex type extends or restricts another complex type, with a particle and
 * attributes.
 */
public class XSDComplexContent extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("mixed", "id");
    }

    /**
     * Describe the complex type from this element's restriction or extension
     *
     * @param type  the type being built
     * @param mixed the mixed attribute of the xs:complexType
     * @throws SchemaException if the error listener gives up on an error
     */
    public void configure(UserComplexType type, boolean mixed) throws SchemaException {
        // The element's own @mixed wins; when absent, the value passed from xs:complexType is
        // used.
        type.setMixed(booleanAtt("mixed", mixed));
        List<SchemaElement> children = getChildElements();
        if (children.size() != 1 || !(children.get(0) instanceof XSDDerivation)) {
            error("xs:complexContent must contain one xs:restriction or xs:extension");
            return;
        }
        XSDDerivation d = (XSDDerivation) children.get(0);
        if (d.getBaseReference() == null) {
            // Reported without returning, so the base reference set below is null.
            d.error("The derivation must have a base attribute");
        }
        type.setBaseTypeReference(d.getBaseReference());
        type.setDerivationMethod(d.getDerivationMethod());
        // Facets are built just to test whether any exist.
        if (!d.getFacets().isEmpty()) {
            d.error("Facets are not allowed in complex content");
        }
        d.readContentModel(type, d.getContentChildren());
    }
}

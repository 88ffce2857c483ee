/*
 * Fills in a complex type with simple content from the single xs:restriction or xs:extension
 * child. It sets the base reference, the derivation method and the facets on the type. It then
 * hands the derivation's remaining children to readContentModel for the attributes.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.UserComplexType;

import java.util.Collections;
import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleContent element: the complex type has a simple type as its content, taken from the base type
 * (extension) or restricted by facets (restriction), and attributes.
 */
public class XSDSimpleContent extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("id");
    }

    /**
     * Describe the complex type from this element's restriction or extension
     *
     * @param type the type being built
     * @throws SchemaException if the error listener gives up on an error
     */
    public void configure(UserComplexType type) throws SchemaException {
        List<SchemaElement> children = getChildElements();
        // Anything other than exactly one derivation child is reported, and the type is left as it
        // was; nothing after this line runs.
        if (children.size() != 1 || !(children.get(0) instanceof XSDDerivation)) {
            error("xs:simpleContent must contain one xs:restriction or xs:extension");
            return;
        }
        XSDDerivation d = (XSDDerivation) children.get(0);
        // A missing @base is reported, but the null reference is still set on the type, so the
        // steps below still run.
        if (d.getBaseReference() == null) {
            d.error("The derivation must have a base attribute");
        }
        type.setBaseTypeReference(d.getBaseReference());
        type.setDerivationMethod(d.getDerivationMethod());
        List<Facet> facets = d.getFacets();
        // An extension's facets are reported and replaced by an empty list, so the type never
        // receives them.
        if (d instanceof XSDExtension && !facets.isEmpty()) {
            d.error("An extension cannot have facets");
            facets = Collections.emptyList();
        }
        type.setSimpleContentDerivation(facets);
        for (SchemaElement c : d.getChildElements()) {
            // An anonymous simple type is only reported; it is not used as a base, and
            // configuration continues.
            if (c instanceof XSDSimpleType) {
                c.error("An anonymous simple type in simple content is not supported");
            }
        }
        // Runs last, after the base and derivation method are set on the type.
        d.readContentModel(type, d.getContentChildren());
    }
}

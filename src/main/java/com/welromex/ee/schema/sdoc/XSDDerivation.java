/*
 * Shares the base-type and child handling of xs:restriction and xs:extension; subclasses supply
 * only getDerivationMethod. Callers read the base reference, then split the children into facets
 * through getFacets and content children through getContentChildren, which together cover every
 * child except an anonymous simple type.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.TypeReference;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * The common part of xs:restriction and xs:extension: the base type, and the children that describe what the
 * derivation adds (facets are only allowed in a restriction).
 */
public abstract class XSDDerivation extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("base", "id");
    }

    /**
     * Get the derivation method
     *
     * @return DERIVATION_RESTRICTION or DERIVATION_EXTENSION
     */
    public abstract int getDerivationMethod();

    /**
     * Get a reference to the base type
     *
     * @return the reference, or null if there is no base attribute
     * @throws SchemaException if the error listener gives up on an error
     */
    public TypeReference getBaseReference() throws SchemaException {
        StructuredQName base = qnameAtt("base");
        // No @base gives null instead of a reference; callers such as XSDComplexContent report
        // that.
        return base == null ? null : makeTypeReference(base);
    }

    /**
     * Get the facets among the children
     *
     * @return the facets, in order
     */
    public List<Facet> getFacets() throws SchemaException {
        List<Facet> facets = new ArrayList<Facet>();
        for (SchemaElement c : getChildElements()) {
            if (c instanceof XSDFacet) {
                // A new Facet is created on each call.
                facets.add(((XSDFacet) c).getFacet());
            }
        }
        return facets;
    }

    /**
     * Get the children other than facets and an anonymous simple type
     *
     * @return the children describing content and attributes
     */
    public List<SchemaElement> getContentChildren() throws SchemaException {
        List<SchemaElement> list = new ArrayList<SchemaElement>();
        for (SchemaElement c : getChildElements()) {
            // Facets and simple types are left out; every other child, including unexpected ones,
            // is passed on for the content model reader to accept or reject.
            if (!(c instanceof XSDFacet) && !(c instanceof XSDSimpleType)) {
                list.add(c);
            }
        }
        return list;
    }
}

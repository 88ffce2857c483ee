/*
 * Builds a UserSimpleType from an xs:simpleType element. getSimpleType constructs the type lazily
 * from its single xs:restriction child, taking the base from @base or from an anonymous
 * xs:simpleType child, and then adding the facets. validate, used for top-level types, registers
 * the named type in the schema of its target namespace unless a type of that name is already
 * there. A parent using an anonymous type calls getSimpleType directly.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserSimpleType;

import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:simpleType element, named (top level) or anonymous. It defines an atomic type by xs:restriction of a
 * base type (named in @base, or given as an anonymous xs:simpleType child) with facets.
 */
public class XSDSimpleType extends SchemaElement {

    /**
     * Null until the first getSimpleType call; afterwards every caller shares this one instance.
     */
    private UserSimpleType type;

    public void prepareAttributes() throws SchemaException {
        checkAttributes("name", "final", "id");
        if (isTopLevel() && att("name") == null) {
            error("A top-level xs:simpleType must have a name");
        } else if (!isTopLevel() && att("name") != null) {
            error("A local xs:simpleType must not have a name");
        }
    }

    public void validate() throws SchemaException {
        UserSimpleType t = getSimpleType();
        SingleNamespaceSchema schema = compiler.getSchema(getTargetNamespace());
        // The duplicate check is by qualified name within the target namespace; on a clash the
        // first definition stays and this one is only reported.
        if (schema.getSchemaType(t.getStructuredQName()) != null) {
            error("Duplicate type definition " + t.getStructuredQName().getDisplayName());
        } else {
            schema.addType(t);
        }
    }

    /**
     * Get the simple type defined by this element
     *
     * @return the type, built on first call
     * @throws SchemaException if the error listener gives up on an error
     */
    public UserSimpleType getSimpleType() throws SchemaException {
        // The type is cached and returned as is, so validate and any later caller get the same
        // object and the children are read only once.
        if (type != null) {
            return type;
        }
        type = new UserSimpleType(getConfiguration(), getLocation());
        if (att("name") != null) {
            // The name uses an empty prefix and this document's target namespace; an anonymous
            // type gets no name at all.
            StructuredQName name = new StructuredQName("", getTargetNamespace(), att("name"));
            type.setTypeName(name, fingerprint(name));
        }
        List<SchemaElement> children = getChildElements();
        if (children.size() != 1 || !(children.get(0) instanceof XSDRestriction)) {
            // A lone unsupported child, such as xs:list, has already reported itself, so only
            // other wrong content is reported. In every case the type is returned without a base
            // or facets.
            if (children.isEmpty() || !(children.get(0) instanceof XSDUnsupported)) {
                error("xs:simpleType must contain one xs:restriction");
            }
            return type;
        }
        XSDRestriction r = (XSDRestriction) children.get(0);
        // @base takes precedence. An anonymous xs:simpleType child is used as the base only when
        // there is no @base; a second one, or one alongside @base, falls through to notAllowed.
        boolean based = r.getBaseReference() != null;
        if (based) {
            type.setBaseTypeReference(r.getBaseReference());
        }
        for (SchemaElement c : r.getChildElements()) {
            if (c instanceof XSDSimpleType && !based) {
                type.setBaseType(((XSDSimpleType) c).getSimpleType());
                based = true;
            } else if (!(c instanceof XSDFacet)) {
                r.notAllowed(c);
            }
        }
        // With neither @base nor an anonymous child, the type is still returned, without a base.
        if (!based) {
            r.error("The restriction must have a base type");
        }
        // Facets are added in the order the restriction's getFacets gives them.
        for (Facet f : r.getFacets()) {
            type.addFacet(f);
        }
        return type;
    }
}

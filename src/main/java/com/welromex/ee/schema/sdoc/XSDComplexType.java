/*
 * Builds a UserComplexType from an xs:complexType element and, in validate, adds it to the schema
 * for the target namespace unless that name is already defined. getComplexType builds the type
 * once and caches it, so validate and an enclosing element declaration get the same object. The
 * first child decides the content: xs:simpleContent or xs:complexContent configures the type,
 * otherwise all children are read as a particle and attributes.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:complexType element, named (top level) or anonymous (within an element declaration). Its content is
 * xs:simpleContent, xs:complexContent, or the shorthand for a restriction of xs:anyType (a particle and
 * attributes).
 */
public class XSDComplexType extends SchemaElement {

    /**
     * Cached type, null until getComplexType first runs.
     */
    private UserComplexType type;

    public void prepareAttributes() throws SchemaException {
        checkAttributes("name", "mixed", "abstract", "block", "final", "id", "defaultAttributesApply");
        if (isTopLevel() && att("name") == null) {
            error("A top-level xs:complexType must have a name");
        } else if (!isTopLevel() && att("name") != null) {
            error("A local xs:complexType must not have a name");
        }
    }

    public void validate() throws SchemaException {
        UserComplexType t = getComplexType();
        SingleNamespaceSchema schema = compiler.getSchema(getTargetNamespace());
        if (schema.getSchemaType(t.getStructuredQName()) != null) {
            error("Duplicate type definition " + t.getStructuredQName().getDisplayName());
        } else {
            schema.addType(t);
        }
    }

    /**
     * Get the complex type defined by this element
     *
     * @return the type, built on first call
     * @throws SchemaException if the error listener gives up on an error
     */
    public UserComplexType getComplexType() throws SchemaException {
        if (type != null) {
            return type;
        }
        type = new UserComplexType(getConfiguration(), getLocation());
        if (att("name") != null) {
            StructuredQName name = new StructuredQName("", getTargetNamespace(), att("name"));
            type.setTypeName(name, fingerprint(name));
        }
        type.setAbstract(booleanAtt("abstract", false));
        // An absent @block falls back to the schema's block default.
        type.setBlock(att("block") == null ? getXSDSchema().getBlockDefault() : parseBlock(att("block")));
        // Passed to xs:complexContent as the default for its own @mixed; the xs:simpleContent path
        // does not use it.
        boolean mixed = booleanAtt("mixed", false);
        List<SchemaElement> children = getChildElements();
        if (!children.isEmpty() && children.get(0) instanceof XSDSimpleContent) {
            ((XSDSimpleContent) children.get(0)).configure(type);
        } else if (!children.isEmpty() && children.get(0) instanceof XSDComplexContent) {
            ((XSDComplexContent) children.get(0)).configure(type, mixed);
        } else {
            // Shorthand form: returns early because every child belongs to the content model, so
            // none is extra.
            type.setMixed(mixed);
            readContentModel(type, children);
            return type;
        }
        // After simple or complex content, any further child is reported.
        for (SchemaElement extra : children.subList(1, children.size())) {
            notAllowed(extra);
        }
        return type;
    }
}

/*
 * Checks xs:attributeGroup attributes and, for a top-level definition, builds an
 * AttributeGroupDecl from its child attribute uses and group references and registers it under its
 * name in the schema for the target namespace. A local element is only a reference, whose name
 * getReference returns for the enclosing definition.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.SingleNamespaceSchema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:attributeGroup element: the definition of a named attribute group (top level), or a reference to one.
 */
public class XSDAttributeGroup extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        if (isTopLevel()) {
            checkAttributes("name", "id");
            if (att("name") == null) {
                error("A top-level xs:attributeGroup must have a name");
            }
        } else {
            checkAttributes("ref", "id");
            if (att("ref") == null) {
                error("A local xs:attributeGroup must have @ref");
            }
        }
    }

    public void validate() throws SchemaException {
        // References register nothing; their enclosing definition reads them through getReference.
        if (!isTopLevel()) {
            return;
        }
        StructuredQName name = new StructuredQName("", getTargetNamespace(), att("name"));
        AttributeGroupDecl group = new AttributeGroupDecl(name);
        for (SchemaElement c : getChildElements()) {
            if (c instanceof XSDAttribute) {
                group.addAttributeUse(((XSDAttribute) c).getAttributeUse());
            } else if (c instanceof XSDAttributeGroup && ((XSDAttributeGroup) c).getReference() != null) {
                group.addAttributeGroupReference(((XSDAttributeGroup) c).getReference());
            } else {
                notAllowed(c);
            }
        }
        SingleNamespaceSchema schema = compiler.getSchema(getTargetNamespace());
        // The first definition of a name wins; later duplicates are reported and dropped.
        if (schema.getAttributeGroup(name) != null) {
            error("Duplicate attribute group definition " + name.getDisplayName());
        } else {
            schema.addAttributeGroup(group);
        }
    }

    /**
     * Get the name of the referenced group
     *
     * @return the name, or null if this is not a valid reference
     * @throws SchemaException if the error listener gives up on an error
     */
    public StructuredQName getReference() throws SchemaException {
        return qnameAtt("ref");
    }
}

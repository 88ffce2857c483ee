/*
 * Handles xs:group: a top-level definition registers the model group of its single compositor
 * child under its name in the schema for the target namespace, while a local reference yields a
 * particle that names the group and carries occurrence bounds.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:group element: the definition of a named model group (top level), or a reference to one.
 */
public class XSDGroup extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        if (isTopLevel()) {
            checkAttributes("name", "id");
            if (att("name") == null) {
                error("A top-level xs:group must have a name");
            }
        } else {
            checkAttributes("ref", "minOccurs", "maxOccurs", "id");
            if (att("ref") == null) {
                error("A local xs:group must have @ref");
            }
        }
    }

    public void validate() throws SchemaException {
        // References register nothing; the enclosing compositor reads them through getParticle.
        if (!isTopLevel()) {
            return;
        }
        List<SchemaElement> children = getChildElements();
        // Exactly one child, a sequence, choice or all, is required; otherwise the error is
        // reported and nothing is registered.
        if (children.size() != 1 || !(children.get(0) instanceof XSDCompositor)) {
            error("xs:group must contain one xs:sequence, xs:choice or xs:all");
            return;
        }
        ModelGroup group = ((XSDCompositor) children.get(0)).getModelGroup();
        StructuredQName name = new StructuredQName("", getTargetNamespace(), att("name"));
        SingleNamespaceSchema schema = compiler.getSchema(getTargetNamespace());
        // The first definition of a name wins; a later duplicate is reported and dropped.
        if (schema.getModelGroup(name) != null) {
            error("Duplicate group definition " + name.getDisplayName());
        } else {
            schema.addModelGroup(name, group);
        }
    }

    /**
     * Get the particle for a group reference
     *
     * @return the particle, resolved to the group at fixup
     * @throws SchemaException if the error listener gives up on an error
     */
    public ModelGroupParticle getParticle() throws SchemaException {
        ModelGroupParticle p = new ModelGroupParticle(getConfiguration(), getLocation());
        // Only the name is set; the group itself is found later by that name.
        p.setTargetName(qnameAtt("ref"));
        p.setMinOccurs(occursAtt("minOccurs"));
        p.setMaxOccurs(occursAtt("maxOccurs"));
        return p;
    }
}

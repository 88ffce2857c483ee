/*
 * Builds attribute components from an xs:attribute element. prepareAttributes checks which
 * attributes are allowed for a top-level or a local declaration; validate registers a top-level
 * declaration in the schema for its target namespace; getAttributeUse wraps a local declaration or
 * a reference, with its use and value constraint, for the enclosing complex type or attribute
 * group. getAttributeDecl builds the declaration once and caches it in decl, so validate and
 * getAttributeUse share one object.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.SingleNamespaceSchema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:attribute element: a global attribute declaration, or (within a complex type or attribute group) a
 * local declaration or a reference to a global one, with its use (optional, required, prohibited).
 */
public class XSDAttribute extends SchemaElement {

    /**
     * Cached declaration, null until getAttributeDecl first runs.
     */
    private AttributeDecl decl;

    public void prepareAttributes() throws SchemaException {
        if (isTopLevel()) {
            checkAttributes("name", "type", "default", "fixed", "id", "inheritable");
            if (att("name") == null) {
                error("A top-level xs:attribute must have a name");
            }
        } else {
            checkAttributes("name", "ref", "type", "use", "default", "fixed", "form", "id", "inheritable");
            // Equal null tests mean both or neither of @name and @ref are present, and either case
            // is reported.
            if ((att("name") == null) == (att("ref") == null)) {
                error("A local xs:attribute must have either @name or @ref");
            }
            String use = att("use");
            if (use != null && !use.matches("optional|required|prohibited")) {
                error("The value of @use must be optional, required or prohibited");
            } else if (att("default") != null && use != null && !use.equals("optional")) {
                error("An attribute with a default value must be optional");
            }
        }
        if (att("default") != null && att("fixed") != null) {
            error("An attribute cannot have both a default and a fixed value");
        }
    }

    public void validate() throws SchemaException {
        if (isTopLevel()) {
            AttributeDecl d = getAttributeDecl();
            SingleNamespaceSchema schema = compiler.getSchema(getTargetNamespace());
            // The first declaration of a name is kept; a later one with the same name in the same
            // target namespace is reported and not added.
            if (schema.getAttributeDecl(d.getComponentName()) != null) {
                error("Duplicate global attribute declaration " + d.getComponentName().getDisplayName());
            } else {
                schema.addAttributeDecl(d);
            }
        }
    }

    /**
     * Get the attribute declaration made by this element (not for a reference)
     *
     * @return the declaration, built on first call
     * @throws SchemaException if the error listener gives up on an error
     */
    public AttributeDecl getAttributeDecl() throws SchemaException {
        if (decl != null) {
            return decl;
        }
        String form = att("form");
        // Top-level declarations are always qualified; a local one follows @form, or the schema's
        // attribute form default when @form is absent.
        boolean qualified = isTopLevel() || (form == null ? getXSDSchema().isAttributeQualified() : form.equals("qualified"));
        decl = new AttributeDecl(getConfiguration(), isTopLevel());
        decl.setLocation(getLocation());
        // A missing @name gives the local name "_", so the name can still be built after the error
        // is reported.
        String name = att("name") == null ? "_" : att("name");
        decl.setAttributeName(new StructuredQName("", qualified ? getTargetNamespace() : "", name));
        StructuredQName typeName = qnameAtt("type");
        if (typeName != null) {
            decl.setTypeReference(makeTypeReference(typeName));
        }
        for (SchemaElement c : getChildElements()) {
            // An anonymous simple type is taken only when there is no @type; with @type, or for
            // any other child, notAllowed is reported.
            if (c instanceof XSDSimpleType && typeName == null) {
                decl.setType(((XSDSimpleType) c).getSimpleType());
            } else {
                notAllowed(c);
            }
        }
        // Local default and fixed values are not put on the declaration; getAttributeUse puts them
        // on the use instead.
        if (isTopLevel()) {
            decl.setDefaultValue(getAttributeValue("", "default"));
            decl.setFixedValue(getAttributeValue("", "fixed"));
        }
        return decl;
    }

    /**
     * Get the attribute use made by a local declaration or reference
     *
     * @return the attribute use
     * @throws SchemaException if the error listener gives up on an error
     */
    public AttributeUse getAttributeUse() throws SchemaException {
        AttributeUse use = new AttributeUse(getConfiguration());
        use.setLocation(getLocation());
        // A reference carries only the target name, resolved later against global declarations; a
        // local declaration is built and linked directly.
        StructuredQName ref = qnameAtt("ref");
        if (ref != null) {
            use.setTargetComponentName(ref);
        } else {
            use.setTarget(getAttributeDecl());
            // Reads decl, which getAttributeDecl has just filled.
            use.setTargetComponentName(decl.getComponentName());
        }
        String u = att("use");
        // An absent @use, or optional, gives OPTIONAL.
        use.setUse("required".equals(u) ? AttributeUse.REQUIRED
                : "prohibited".equals(u) ? AttributeUse.PROHIBITED : AttributeUse.OPTIONAL);
        use.setDefaultValue(getAttributeValue("", "default"));
        use.setFixedValue(getAttributeValue("", "fixed"));
        return use;
    }
}

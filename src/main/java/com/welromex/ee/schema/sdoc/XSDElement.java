/*
 * Builds element components from an xs:element element. prepareAttributes checks the attributes
 * allowed at top level or locally; validate adds a top-level declaration to the schema for its
 * target namespace; getParticle wraps a local declaration or a reference, with occurrence bounds,
 * for an enclosing model group. getElementDecl builds the declaration once and caches it in decl,
 * so validate and particles share one object.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.SingleNamespaceSchema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:element element: a global element declaration, or (within a model group) a local declaration or a
 * reference to a global one.
 */
public class XSDElement extends SchemaElement {

    /**
     * Cached declaration, null until getElementDecl first runs.
     */
    private ElementDecl decl;

    public void prepareAttributes() throws SchemaException {
        if (isTopLevel()) {
            checkAttributes("name", "type", "nillable", "abstract", "default", "fixed", "block", "final", "id");
            if (att("name") == null) {
                error("A top-level xs:element must have a name");
            }
        } else {
            checkAttributes("name", "ref", "type", "minOccurs", "maxOccurs", "form", "nillable", "default", "fixed",
                    "block", "id");
            // Equal null tests mean both or neither of @name and @ref are present, and either case
            // is reported.
            if ((att("name") == null) == (att("ref") == null)) {
                error("A local xs:element must have either @name or @ref");
            } else if (att("ref") != null && (att("type") != null || att("nillable") != null || att("block") != null
                    || att("default") != null || att("fixed") != null)) {
                error("An xs:element with @ref can only have @minOccurs and @maxOccurs");
            }
        }
        if (att("default") != null && att("fixed") != null) {
            error("An element cannot have both a default and a fixed value");
        }
    }

    public void validate() throws SchemaException {
        if (isTopLevel()) {
            ElementDecl d = getElementDecl();
            SingleNamespaceSchema schema = compiler.getSchema(getTargetNamespace());
            // The first declaration of a name is kept; a later duplicate in the same target
            // namespace is reported and not added.
            if (schema.getElementDecl(d.getComponentName()) != null) {
                error("Duplicate global element declaration " + d.getComponentName().getDisplayName());
            } else {
                schema.addElementDecl(d);
            }
        }
    }

    /**
     * Get the element declaration made by this element (not for a reference)
     *
     * @return the declaration, built on first call
     * @throws SchemaException if the error listener gives up on an error
     */
    public ElementDecl getElementDecl() throws SchemaException {
        if (decl != null) {
            return decl;
        }
        XSDSchema schema = getXSDSchema();
        String form = att("form");
        // Top-level declarations are always qualified; a local one follows @form, or else the
        // schema's element form default.
        boolean qualified = isTopLevel() || (form == null ? schema.isElementQualified() : form.equals("qualified"));
        decl = new ElementDecl(getConfiguration(), isTopLevel(), getLocation());
        String name = att("name") == null ? "_" : att("name");
        decl.setElementName(new StructuredQName("", qualified ? getTargetNamespace() : "", name));
        // The generated id is the Clark name, for example {urn:a}item.
        decl.setGeneratedId(decl.getComponentName().getClarkName());
        StructuredQName typeName = qnameAtt("type");
        if (typeName != null) {
            decl.setTypeReference(makeTypeReference(typeName));
        }
        // typed becomes true after @type or the first anonymous type, so any further anonymous
        // type is reported as a conflict.
        boolean typed = typeName != null;
        for (SchemaElement c : getChildElements()) {
            if ((c instanceof XSDComplexType || c instanceof XSDSimpleType) && typed) {
                c.error("An element declaration cannot have both a type attribute and an anonymous type");
            } else if (c instanceof XSDComplexType) {
                decl.setType(((XSDComplexType) c).getComplexType());
                typed = true;
            } else if (c instanceof XSDSimpleType) {
                decl.setType(((XSDSimpleType) c).getSimpleType());
                typed = true;
            } else if (c instanceof XSDAlternative) {
                decl.getTypeAlternatives().add(((XSDAlternative) c).getTypeAlternative());
            } else if (!(c instanceof XSDUnsupported)) {
                notAllowed(c);
            }
        }
        decl.setNillable(booleanAtt("nillable", false));
        decl.setAbstract(booleanAtt("abstract", false));
        // An absent @block falls back to the schema's block default.
        decl.setBlock(att("block") == null ? schema.getBlockDefault() : parseBlock(att("block")));
        decl.setDefaultValue(getAttributeValue("", "default"));
        decl.setFixedValue(getAttributeValue("", "fixed"));
        return decl;
    }

    /**
     * Get the particle for a local declaration or reference
     *
     * @return the particle
     * @throws SchemaException if the error listener gives up on an error
     */
    public ElementParticle getParticle() throws SchemaException {
        ElementParticle p = new ElementParticle(getConfiguration(), getLocation());
        StructuredQName ref = qnameAtt("ref");
        if (ref != null) {
            // A reference carries only the name, resolved later against global declarations.
            p.setTargetName(ref);
        } else {
            p.setTarget(getElementDecl());
        }
        p.setMinOccurs(occursAtt("minOccurs"));
        p.setMaxOccurs(occursAtt("maxOccurs"));
        // maxOccurs -1 skips the comparison; minOccurs 2 with maxOccurs 1 is reported, but the
        // particle is still returned.
        if (p.getMaxOccurs() != -1 && p.getMinOccurs() > p.getMaxOccurs()) {
            error("minOccurs must not be greater than maxOccurs");
        }
        return p;
    }
}

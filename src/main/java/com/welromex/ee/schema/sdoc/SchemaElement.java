/*
 * Base class of the schema-document element tree, holding the helpers that subclasses use to read
 * and check their attributes and children. The node factory sets the compiler on every element it
 * makes, and getConfiguration, error and makeTypeReference all go through it. Every error goes
 * through error, which counts it on the enclosing xs:schema element and then reports it to the
 * compiler; that call may throw a SchemaException and end processing. readContentModel adds the
 * components it reads directly to a UserComplexType.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

/**
 * An element of a schema document, in the tree that {@link SchemaReader} builds. Each kind of XSD element has its
 * own subclass, which checks its attributes ({@link #prepareAttributes}) and its children ({@link #validate}) and
 * makes the schema components it declares. Errors are reported to the schema compiler with the element's line
 * number and counted on the xs:schema element.
 */
public abstract class SchemaElement extends ElementImpl {

    public static final String XS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Set by SchemaNodeFactory right after construction and null until then.
     */
    protected SchemaCompiler compiler;

    void setCompiler(SchemaCompiler compiler) {
        this.compiler = compiler;
    }

    /**
     * Check the attributes of the element and read their values
     *
     * @throws SchemaException if the error listener gives up on an error
     */
    public abstract void prepareAttributes() throws SchemaException;

    /**
     * Check the element's children; a top-level declaration also adds its component to the schema
     *
     * @throws SchemaException if the error listener gives up on an error
     */
    public void validate() throws SchemaException {
    }

    protected EnterpriseConfiguration getConfiguration() {
        return compiler.getConfiguration();
    }

    protected Location getLocation() {
        // The column is unknown, so it is given as -1.
        return new ExplicitLocation(getSystemId(), getLineNumber(), -1);
    }

    /**
     * Get the xs:schema element that contains this element
     *
     * @return the schema element
     */
    public XSDSchema getXSDSchema() {
        NodeInfo n = this;
        // Walks up through the ancestors; the result is null for an element that is not under an
        // xs:schema element, which error allows for.
        while (n != null && !(n instanceof XSDSchema)) {
            n = n.getParent();
        }
        return (XSDSchema) n;
    }

    protected boolean isTopLevel() {
        return getParent() instanceof XSDSchema;
    }

    protected String getTargetNamespace() {
        return getXSDSchema().getTargetNamespace();
    }

    /**
     * Report an error in the schema document
     *
     * @param message the message
     * @throws SchemaException if the error listener gives up
     */
    protected void error(String message) throws SchemaException {
        XSDSchema schema = getXSDSchema();
        // Counting comes before reporting, so the count includes an error whose report throws.
        if (schema != null) {
            schema.countError();
        }
        compiler.error(message, getLocation());
    }

    /**
     * Check that every attribute in no namespace is one of those allowed (attributes in other namespaces are
     * always allowed)
     *
     * @param allowed the allowed local names
     * @throws SchemaException if the error listener gives up
     */
    protected void checkAttributes(String... allowed) throws SchemaException {
        List<String> names = Arrays.asList(allowed);
        AxisIterator atts = iterateAxis(AxisInfo.ATTRIBUTE, NodeKindTest.makeNodeKindTest(Type.ATTRIBUTE));
        for (NodeInfo att = atts.next(); att != null; att = atts.next()) {
            // Only unqualified attributes are checked, so a namespaced attribute such as xml:lang
            // is never reported.
            if (att.getURI().isEmpty() && !names.contains(att.getLocalPart())) {
                error("Attribute @" + att.getLocalPart() + " is not allowed on " + getDisplayName());
            }
        }
    }

    protected String att(String name) {
        String v = getAttributeValue("", name);
        // Values are trimmed, so " true " reads as "true" in every helper below.
        return v == null ? null : v.trim();
    }

    protected boolean booleanAtt(String name, boolean defaultValue) throws SchemaException {
        String v = att(name);
        if (v == null) {
            return defaultValue;
        } else if (v.equals("true") || v.equals("1")) {
            return true;
        } else if (v.equals("false") || v.equals("0")) {
            return false;
        }
        // An invalid value is reported and the default is used, so reading goes on.
        error("The value of @" + name + " must be true or false");
        return defaultValue;
    }

    /**
     * Read minOccurs or maxOccurs
     *
     * @param name "minOccurs" or "maxOccurs"
     * @return the value (default 1), -1 for unbounded
     * @throws SchemaException if the error listener gives up
     */
    protected int occursAtt(String name) throws SchemaException {
        String v = att(name);
        if (v == null) {
            return 1;
        } else if (v.equals("unbounded") && name.equals("maxOccurs")) {
            return -1;
        } else if (v.matches("\\d{1,9}")) {
            return Integer.parseInt(v);
        }
        error("Invalid value for @" + name + ": " + v);
        return 1;
    }

    /**
     * Read an attribute whose value is a QName, resolving its prefix against the namespaces in scope
     *
     * @param name the attribute name
     * @return the name, or null if absent or invalid
     * @throws SchemaException if the error listener gives up
     */
    protected StructuredQName qnameAtt(String name) throws SchemaException {
        String v = att(name);
        if (v == null) {
            return null;
        }
        try {
            // The prefix is resolved against the namespaces in scope on this element; a parse or
            // resolution failure is reported and the attribute treated as absent.
            return StructuredQName.fromLexicalQName(v, true, false, this);
        } catch (XPathException e) {
            error("Invalid QName in @" + name + ": " + e.getMessage());
            return null;
        }
    }

    protected TypeReference makeTypeReference(StructuredQName typeName) {
        return new TypeReference(fingerprint(typeName), getConfiguration(), getLocation());
    }

    protected int fingerprint(StructuredQName name) {
        // allocate returns a name code that can carry prefix bits; masking with FP_MASK keeps only
        // the fingerprint of the URI and local name.
        return getConfiguration().getNamePool().allocate(name.getPrefix(), name.getURI(), name.getLocalPart())
                & NamePool.FP_MASK;
    }

    /**
     * Read a block attribute (#all or a list of extension, restriction, substitution)
     *
     * @param value the attribute value, or null
     * @return the DERIVATION_ bits
     */
    protected static int parseBlock(String value) {
        if (value == null) {
            return 0;
        }
        int block = 0;
        // Only #all, extension and restriction set bits; any other token adds nothing, so
        // "restriction substitution" gives just DERIVATION_RESTRICTION.
        for (String token : value.trim().split("\\s+")) {
            if (token.equals("#all") || token.equals("extension")) {
                block |= SchemaType.DERIVATION_EXTENSION;
            }
            if (token.equals("#all") || token.equals("restriction")) {
                block |= SchemaType.DERIVATION_RESTRICTION;
            }
        }
        return block;
    }

    /**
     * Get the element's children in the schema, leaving out annotations; an element in another namespace is an
     * error (it may only appear inside xs:appinfo or xs:documentation)
     *
     * @return the children
     * @throws SchemaException if the error listener gives up
     */
    protected List<SchemaElement> getChildElements() throws SchemaException {
        List<SchemaElement> list = new ArrayList<SchemaElement>();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo kid = kids.next(); kid != null; kid = kids.next()) {
            // Annotations may appear among the children and are left out of the result.
            if (kid instanceof XSDAnnotation) {
                continue;
            } else if (kid instanceof SchemaElement) {
                list.add((SchemaElement) kid);
            } else {
                error("Element " + kid.getDisplayName() + " is not allowed as a child of " + getDisplayName());
            }
        }
        AxisIterator texts = iterateAxis(AxisInfo.CHILD, NodeKindTest.makeNodeKindTest(Type.TEXT));
        // Any text child is reported once, however many there are.
        if (texts.next() != null) {
            error("Text is not allowed as content of " + getDisplayName());
        }
        return list;
    }

    /**
     * Report a child that is not allowed here
     *
     * @param child the child
     * @throws SchemaException if the error listener gives up
     */
    protected void notAllowed(SchemaElement child) throws SchemaException {
        child.error("Element " + child.getDisplayName() + " is not allowed as a child of " + getDisplayName());
    }

    /**
     * Read the content-model part of a complex type definition: an optional particle (sequence, choice, all or
     * group reference) followed by attributes, attribute group references and an optional attribute wildcard
     *
     * @param type     the type being built
     * @param children the children that describe the content
     * @throws SchemaException if the error listener gives up
     */
    protected void readContentModel(UserComplexType type, List<SchemaElement> children) throws SchemaException {
        boolean particleSeen = false;
        boolean attributesSeen = false;
        for (SchemaElement c : children) {
            // A compositor or group reference is accepted only as the first content item before
            // any attribute; a second one, or one after an attribute, goes to notAllowed.
            if ((c instanceof XSDCompositor || c instanceof XSDGroup) && !particleSeen && !attributesSeen) {
                particleSeen = true;
                try {
                    type.setParticle(c instanceof XSDGroup ? ((XSDGroup) c).getParticle() : ((XSDCompositor) c).getParticle());
                } catch (SchemaException e) {
                    c.error(e.getMessage());
                }
            } else if (c instanceof XSDAttribute) {
                attributesSeen = true;
                type.addAttributeUse(((XSDAttribute) c).getAttributeUse());
            } else if (c instanceof XSDAttributeGroup) {
                attributesSeen = true;
                StructuredQName ref = ((XSDAttributeGroup) c).getReference();
                // An attribute group without a reference adds nothing here.
                if (ref != null) {
                    type.addAttributeGroupReference(ref);
                }
            } else {
                notAllowed(c);
            }
        }
    }
}

/*
 * Holds the settings of one schema document and drives its checking in two passes.
 * processAllAttributes walks the element tree and calls prepareAttributes on each element.
 * validateSubtree then validates the top-level declarations, with the compiler stored here. The
 * values read in prepareAttributes (target namespace, form defaults, block default) are kept for
 * the document's elements to query. countError tallies the errors that getErrorCount reports.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;

/**
 * The xs:schema element of a schema document. It holds the document-wide settings (target namespace, form
 * defaults, block default) and counts the errors found in the document.
 */
public class XSDSchema extends SchemaElement {

    /**
     * Only an XSDInclude referrer affects this document: it supplies the target namespace when the
     * document declares none. An import or a null referrer leaves the initial value in place.
     */
    private final SchemaElement referrer;
    private String targetNamespace = "";
    private boolean elementQualified;
    private boolean attributeQualified;
    private int blockDefault;
    private int errorCount = 0;

    /**
     * Create the element
     *
     * @param referrer the xs:include or xs:import that refers to this document, or null
     */
    public XSDSchema(SchemaElement referrer) {
        this.referrer = referrer;
    }

    public void prepareAttributes() throws SchemaException {
        checkAttributes("targetNamespace", "elementFormDefault", "attributeFormDefault", "version", "id",
                "blockDefault", "finalDefault", "xpathDefaultNamespace", "defaultAttributes");
        String tns = getAttributeValue("", "targetNamespace");
        if (tns != null) {
            // An empty value is reported but still stored, so checking goes on with it.
            if (tns.isEmpty()) {
                error("The targetNamespace of a schema document must not be empty");
            }
            targetNamespace = tns;
        } else if (referrer instanceof XSDInclude) {
            // a schema document without a target namespace takes that of the document including it
            targetNamespace = referrer.getTargetNamespace();
        }
        // An absent value and an invalid one both give false (unqualified); formAtt also reports
        // the invalid one.
        elementQualified = formAtt("elementFormDefault");
        attributeQualified = formAtt("attributeFormDefault");
        // att gives null for an absent attribute, and that null goes to parseBlock as it is.
        blockDefault = parseBlock(att("blockDefault"));
    }

    private boolean formAtt(String name) throws SchemaException {
        String v = att(name);
        if (v != null && !v.equals("qualified") && !v.equals("unqualified")) {
            error("The value of @" + name + " must be qualified or unqualified");
        }
        // Example: "qualified" gives true; null, "unqualified" and a reported bad value such as
        // "yes" all give false.
        return "qualified".equals(v);
    }

    /**
     * Check the attributes of every schema element in the document
     *
     * @throws SchemaException if the error listener gives up on an error
     */
    public void processAllAttributes() throws SchemaException {
        prepareAll(this);
    }

    private static void prepareAll(SchemaElement element) throws SchemaException {
        element.prepareAttributes();
        // Attributes are still checked on xs:annotation and unsupported elements themselves, but
        // their content is not visited. An unsupported element has already reported itself, and
        // errors inside it would add nothing.
        if (element instanceof XSDAnnotation || element instanceof XSDUnsupported) {
            return;
        }
        // Only element children that are SchemaElement instances are recursed into; any other node
        // is passed over.
        AxisIterator kids = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        for (NodeInfo kid = kids.next(); kid != null; kid = kids.next()) {
            if (kid instanceof SchemaElement) {
                prepareAll((SchemaElement) kid);
            }
        }
    }

    /**
     * Check the top-level elements of the document and add the components they declare to the schema of the
     * target namespace; includes and imports are read as they are met
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // Set before any child is validated, because validation of the declarations needs the
        // compiler; for example, XSDSimpleType.validate looks up the target namespace's schema
        // through it.
        this.compiler = compiler;
        for (SchemaElement child : getChildElements()) {
            // Unsupported elements reported their own error in prepareAttributes, so they are
            // skipped here without another report.
            if (child instanceof XSDUnsupported) {
                continue;
            } else if (child instanceof XSDElement || child instanceof XSDAttribute || child instanceof XSDComplexType
                    || child instanceof XSDSimpleType || child instanceof XSDGroup || child instanceof XSDAttributeGroup
                    || child instanceof XSDImport || child instanceof XSDInclude) {
                child.validate();
            } else {
                // Any other top-level element is reported through notAllowed and is not validated.
                notAllowed(child);
            }
        }
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public boolean isElementQualified() {
        return elementQualified;
    }

    public boolean isAttributeQualified() {
        return attributeQualified;
    }

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Each call adds one to the total that getErrorCount returns.
     */
    void countError() {
        errorCount++;
    }

    /**
     * Get the number of errors found in this schema document
     *
     * @return the count
     */
    public int getErrorCount() {
        return errorCount;
    }
}

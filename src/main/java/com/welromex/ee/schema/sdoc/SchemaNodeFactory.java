/*
 * Chooses the node class for each element while a schema document tree is built, so that schema
 * markup comes out as the right SchemaElement subclass with the compiler already attached.
 * Elements that cannot be schema markup become plain elements, and once a plain element appears,
 * nothing beneath it becomes a schema element.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;

/**
 * The node factory used while a schema document is built: it makes an element of the right {@link SchemaElement}
 * class for each element in the XSD namespace (other elements are plain elements).
 */
public class SchemaNodeFactory implements NodeFactory {

    /**
     * XSD element names that become XSDUnsupported with a true flag; any other unrecognized XSD
     * name gets false.
     */
    private static final List<String> UNSUPPORTED = Arrays.asList("list", "union", "key", "keyref", "unique",
            "selector", "field", "anyAttribute", "redefine", "override", "notation", "assert", "openContent",
            "defaultOpenContent");

    private final SchemaCompiler compiler;
    /**
     * Passed to the XSDSchema that is made for the document's root element.
     */
    private final SchemaElement referrer;

    /**
     * Create the factory
     *
     * @param compiler the schema compiler
     * @param pipe     the pipeline configuration
     * @param referrer the xs:include or xs:import element that refers to the document being read, or null
     */
    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.referrer = referrer;
    }

    public ElementImpl makeElementNode(NodeInfo parent, NodeName elemName, Location location) {
        // A plain element is made for a name outside the XSD namespace, for any child of an
        // annotation element, and for an XSD element whose parent is a plain element (node kind 1
        // is element). The root element's parent is the document node, not an element, so the
        // outer xs:schema still gets its class.
        if (!elemName.hasURI(SchemaElement.XS) || (parent instanceof XSDAnnotation)
                || (parent != null && !(parent instanceof SchemaElement) && parent.getNodeKind() == 1)) {
            return new ElementImpl();
        }
        String local = elemName.getLocalPart();
        SchemaElement e;
        switch (local) {
            case "schema": e = new XSDSchema(referrer); break;
            case "element": e = new XSDElement(); break;
            case "attribute": e = new XSDAttribute(); break;
            case "complexType": e = new XSDComplexType(); break;
            case "simpleType": e = new XSDSimpleType(); break;
            case "sequence":
            case "choice":
            // All three compositors share one class.
            case "all": e = new XSDCompositor(); break;
            case "restriction": e = new XSDRestriction(); break;
            case "extension": e = new XSDExtension(); break;
            case "simpleContent": e = new XSDSimpleContent(); break;
            case "complexContent": e = new XSDComplexContent(); break;
            case "group": e = new XSDGroup(); break;
            case "attributeGroup": e = new XSDAttributeGroup(); break;
            case "import": e = new XSDImport(); break;
            case "include": e = new XSDInclude(); break;
            case "any": e = new XSDAny(); break;
            case "annotation":
            case "documentation":
            case "appinfo": e = new XSDAnnotation(); break;
            case "alternative":
                // xs:alternative is recognized only when the compiler's language version is 11;
                // otherwise control falls into the default branch like any other unrecognized
                // name.
                if (compiler.getLanguageVersion() == 11) {
                    e = new XSDAlternative();
                    break;
                }
                // fall through: XSD 1.0 has no xs:alternative
            default:
                // A facet name, tested for version 11, gets XSDFacet; any other name gets
                // XSDUnsupported, flagged true if it is listed in UNSUPPORTED.
                e = Facet.isFacetName(local, 11) ? new XSDFacet() : new XSDUnsupported(UNSUPPORTED.contains(local));
        }
        // Every schema element gets the compiler here, before any of its methods that report
        // errors or read the configuration can run.
        e.setCompiler(compiler);
        return e;
    }
}

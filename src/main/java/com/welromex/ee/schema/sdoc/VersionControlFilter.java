package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.DecimalValue;

/**
 * This class is a filter used during schema compilation that suppresses any
 * elements whose attributes in the schema versioning namespace (vc:minVersion, vc:maxVersion,
 * vc:typeAvailable, vc:typeUnavailable, vc:facetAvailable, vc:facetUnavailable) indicate that
 * they should be treated as absent. Such elements and their contents are made invisible
 * to the schema compiler.
 */
public class VersionControlFilter extends ProxyReceiver {

    private StartTagBuffer startTag;
    private SchemaCompiler compiler;
    /**
     * Counts the open elements in the subtree being bypassed, the ignored element included.
     * Example: an ignored xs:element with one child reaches 2 at the child and returns to 0 at its
     * own end tag.
     */
    private int depthOfHole = 0;
    /**
     * Set once an xs:schema element is to be ignored. It is never cleared, so every later element
     * is bypassed while the schema element itself stays.
     */
    private boolean emptySchemaElement = false;
    private DecimalValue thisVersion;
    private boolean isXSD11;
    private boolean foundErrors;

    /**
     * Create the filter
     * @param compiler the XSD Schema Compiler
     * @param next the next receiver to which events are forwarded
     */

    public VersionControlFilter(SchemaCompiler compiler, Receiver next) {
        super(next);
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        // The version used in the minVersion and maxVersion tests: 1.0 for language version 10,
        // 1.1 otherwise.
        thisVersion = new DecimalValue(new BigDecimal(xsdVersion == 10 ? "1.0" : "1.1"));
        isXSD11 = xsdVersion == 11;
    }

    /**
     * Supply a StartTagBuffer from which the attributes of an element can be read
     * @param stb the start-tag buffer
     */

    public void setStartTagBuffer(StartTagBuffer stb) {
        startTag = stb;
    }

    /**
     * Start of the document
     * @throws XPathException if an error occurs
     */

    @Override
    public void open() throws XPathException {
        nextReceiver.open();
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element
     * @param typeCode   the type annotation of the element
     * @param location   an object providing information about the location of this element (typically
     *                   a wrapper for the line number and system ID)
     * @param properties bit-significant properties of the element node
     */

    @Override
    public void startElement(/*@NotNull*/ NodeName elemName, SchemaType typeCode, /*@Nullable*/ Location location, int properties) throws XPathException {

        // Inside an ignored schema element each start tag only deepens the hole, and no attributes
        // are examined.
        if (emptySchemaElement) {
            // if we're inside a schema element that should be ignored, bypass the element contents
            depthOfHole++;
        } else if (depthOfHole == 0) {

            // We're not bypassing this element. First check whether it should be included in the schema.

            boolean ignore = false;
            int attributeIndex;
            // The attributes are taken from the start-tag buffer, which holds the whole start tag
            // when this event arrives.
            AttributeCollection atts = startTag.getAllAttributes();
            int numberOfAttributes = atts.getLength();

            // Attributes outside the versioning namespace are skipped. Any break out of this loop
            // ends the checks for the element, so later versioning attributes on it are not looked
            // at.
            attributeLoop:
            for (attributeIndex = 0; attributeIndex < numberOfAttributes; attributeIndex++) {
                if (atts.getNodeName(attributeIndex).hasURI("http://www.w3.org/2007/XMLSchema-versioning")){
                    String localName = atts.getNodeName(attributeIndex).getLocalPart();

                    try {

                        if (localName.equals("minVersion")) {
                            DecimalValue dv = parseDecimalValue(atts.getValue(attributeIndex));
                            // minVersion is inclusive. minVersion="1.1" hides the element under
                            // 1.0 (1.0 < 1.1) and keeps it under 1.1.
                            if (thisVersion.compareTo(dv) < 0) {
                                // current language version is below minVersion; so ignore the element
                                ignore = true;
                                break;      // when a condition isn't met, we can jump out of all the other tests
                            }

                        } else if (localName.equals("maxVersion")) {
                            DecimalValue dv = parseDecimalValue(atts.getValue(attributeIndex));
                            // maxVersion is exclusive. maxVersion="1.1" hides the element under
                            // 1.1 (1.1 >= 1.1) and keeps it under 1.0.
                            if (thisVersion.compareTo(dv) >= 0) {
                                // current language version is not below maxVersion; so ignore the element
                                ignore = true;
                                break;          // when a condition isn't met, we can jump out of all the other tests
                            }

                        } else if (localName.equals("typeAvailable")) {
                            // Prefixes are resolved against the namespaces held by the start-tag
                            // buffer. One unknown type name is enough to hide the element, and an
                            // empty list hides nothing.
                            Set<StructuredQName> typesAvailable = parseListOfQNames(atts.getValue(attributeIndex), startTag);
                            for (StructuredQName typeName : typesAvailable) {
                                // only current support for this is to check for built-in schema types
                                if (!(isAutomaticallyKnownTypeName(typeName))) {
                                    ignore = true;
                                    break attributeLoop;
                                }
                            }
                            // if all tests pass, this is a positive, so keep looking at other attributes

                        } else if (localName.equals("typeUnavailable")) {
                            // The element is hidden only if every listed type is known; the first
                            // unknown one ends this test, and the other attributes are looked at. An
                            // empty or all-whitespace list leaves ignore set, so the element is hidden.
                            Set<StructuredQName> typesUnavailable = parseListOfQNames(atts.getValue(attributeIndex), startTag);
                            ignore = true;
                            for (StructuredQName typeName : typesUnavailable) {
                                // only current support for this is to check for built-in schema types
                                if (!(isAutomaticallyKnownTypeName(typeName))) {
                                    ignore = false;
                                    break;
                                }
                            }
                            if (ignore) {
                                break;      // all the types are known, so this condition isn't met
                            }
                            // some type is unknown, so keep looking at other attributes

                        } else if (localName.equals("facetAvailable")) {
                            // One unknown facet name hides the element; an empty list hides
                            // nothing.
                            Set<StructuredQName> facetsAvailable = parseListOfQNames(atts.getValue(attributeIndex), startTag);
                            for (StructuredQName facetName : facetsAvailable) {
                                if (! isKnownFacetName(facetName)) {
                                    ignore = true;
                                    break attributeLoop;
                                }
                            }
                            // if all tests were passed, this was a positive, so continue looking at other attributes

                        } else if (localName.equals("facetUnavailable")) {
                            // Hidden only if every listed facet is known. As with typeUnavailable,
                            // an empty list hides the element.
                            Set<StructuredQName> facetsUnavailable = parseListOfQNames(atts.getValue(attributeIndex), startTag);
                            ignore = true;
                            for (StructuredQName facetName : facetsUnavailable) {
                                if (! isKnownFacetName(facetName)) {
                                    ignore = false;
                                    break;
                                }
                            }
                            if (ignore) {
                                break;      // all the facets are known, so this condition isn't met
                            }
                            // some facet is unknown, so continue looking at other attributes

                        } else {
                            // An unknown name in the versioning namespace only produces a warning
                            // and never hides the element.
                            compiler.warning("Unrecognized attribute name " + atts.getQName(attributeIndex), location);

                        }

                    } catch (XPathException e) {
                        try {
                            // An invalid value, such as a malformed decimal, is reported without
                            // stopping the parse. foundErrors then makes endDocument fail.
                            compiler.error("Invalid value for attribute " + atts.getQName(attributeIndex) + ": " + e.getMessage(), location);
                            foundErrors = true;
                        } catch (SchemaException de) {
                            // no action
                        }
                    }
                }
            }

            // At this point, either we didn't see a reason to ignore the element, or we've seen a reason now.

            if (ignore) {

                // An ignored element other than xs:schema opens a hole at depth 1 and is not
                // forwarded. An ignored xs:schema is still forwarded, so the compiler sees an
                // empty schema element.
                if (!elemName.equals(XS_SCHEMA)) {
                    depthOfHole = 1;
                    return;  // ignore this element & its contents

                } else {
                    // If the schema element itself is ignored, we pass the schema element on,
                    // but bypass all of its contents.

                    emptySchemaElement = true;
                }

            }

            // Finally, if we haven't decided to ignore the element, notify it to the next stage.

            nextReceiver.startElement(elemName, typeCode, location, properties);

        } else {

            depthOfHole++;  // we're bypassing the element contents

        }

    }

    /*@NotNull*/ private static FingerprintedQName XS_SCHEMA =
            new FingerprintedQName("xs", "http://www.w3.org/2001/XMLSchema", "schema", 617);

    /**
    * Output a namespace declaration (used in conjunction with startElement). The declaration
    * is passed on only if the current element is not being bypassed.
    *
    * @param namespaceBinding represents the namespace prefix and URI. For the default namespace, the
    *                         prefix is an empty string. For namespace undeclarations, the URI is the empty string
    * @param properties       any special properties to be associated with the namespace declaration
    * @throws net.sf.saxon.trans.XPathException
    *          if an error occurs
    */
    @Override
    public void namespace(/*@NotNull*/ NamespaceBinding namespaceBinding, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.namespace(namespaceBinding, properties);
        }
    }

    /**
     * Output an attribute value for the current element
     *
     * @param nameCode   the name of the attribute
     * @param typeCode   the type annotation of the attribute
     * @param value      the string value of the attribute
     * @param locationId an object providing information about the location of the attribute node.
     *                   In many cases this is used only when an error is found.
     * @param properties bit-significant properties of the attribute value
     * @throws XPathException
     *          if an error occurs
     */

    @Override
    public void attribute(/*@NotNull*/ NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Produce notification that the content of the element is about to start. This event is
     * notified after all namespace and attribute nodes are notified, and before any child nodes
     * are notified.
     *
     * @throws XPathException if an error occurs
     */

    @Override
    public void startContent() throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.startContent();
        }
    }

    /**
     * Notify the end of the element
     */

    @Override
    public void endElement() throws XPathException {
        // Each bypassed start tag raised the depth by one, so this swallows the matching end tag.
        // The ignored element's own end tag brings the depth back to 0.
        if (depthOfHole > 0) {
            depthOfHole--;  // terminating the bypass of a subtree
        } else {
            nextReceiver.endElement();
        }
    }

    /**
     * Output character data
     *
     * @param chars        The characters
     * @param locationId   an object providing information about the location of this text node in the source document
     * @param properties bit-significant properties of the text node
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Output a processing instruction
     *
     * @param name for example "xml-stylesheet"
     * @param data the data portion of the processing instruction
     */

    @Override
    public void processingInstruction(String name, CharSequence data, Location locationId, int properties) {
        // no-op
    }

    /**
     * Output a comment
     *
     * @param chars content of the comment
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        // no-op
    }


    /**
     * Notify the end of the document. The event is passed on, after which an error is raised
     * if any invalid versioning attributes were found.
     */

    @Override
    public void endDocument() throws XPathException {
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    private DecimalValue parseDecimalValue(String value) throws ValidationException {
         return (DecimalValue)DecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    private Set<StructuredQName> parseListOfQNames(String value, NamespaceResolver resolver)
            throws XPathException {
        // Duplicate names collapse in the set. Any mix of spaces, tabs and line breaks separates
        // names, and an empty value yields an empty set.
        Set<StructuredQName> result = new HashSet<StructuredQName>(4);

        // do pure whitespace-delimited parse.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            StructuredQName val = StructuredQName.fromLexicalQName(tok, true, false, resolver);
            result.add(val);
        }
        return result;
    }

    private boolean isKnownFacetName(StructuredQName name){
       String localName = name.getLocalPart();
       // Facet names in the XML Schema namespace are checked against the current language version.
       // The only other name accepted is preprocess in the Saxon namespace.
       return (
               (name.hasURI("http://www.w3.org/2001/XMLSchema") && Facet.isFacetName(localName, (isXSD11 ? 11 : 10))) ||
                (name.hasURI("http://saxon.sf.net/") && localName.equals("preprocess"))
                );
    }

    private boolean isAutomaticallyKnownTypeName(StructuredQName name){
        // A name with no standard fingerprint (-1) is never known. The fingerprint must also map
        // to a built-in schema type.
        int fp = StandardNames.getFingerprint(name.getURI(), name.getLocalPart());
        // the built-in type with fingerprint 575 is only known under XSD 1.1
        return ( fp != -1 &&
                BuiltInType.getSchemaType(fp) != null &&
                (isXSD11 || fp != 575));
    }

}

/*
 * Holds the per-element logic shared by validators of a known type. Attributes arrive first and
 * are checked one by one, with xsi attributes handled separately and the rest checked against the
 * type's attribute uses. startContent then reports missing required attributes and adds defaults.
 * After that, each child start tag and each chunk of text goes to the subclass's startChild or
 * checkText. The nil flag, set by xsi:nil, turns these content events into a single "must be
 * empty" report. startChild must leave a child validator in place, through makeChildValidator or
 * skipChild, because startElement reads its annotation right after the call.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.SimpleTypeChecker;
import com.welromex.ee.schema.UserComplexType;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;

/**
 * The common part of the validators for an element with a known type: the xsi attributes (xsi:nil in
 * particular), the attributes the type declares (required ones, fixed and default values), and the routing of child elements and text to the checks of each kind of content.
 */
abstract class TypedContentValidator extends ContentValidator {

    /** The complex type of the element, or null for a simple type (which allows no attributes). */
    protected final UserComplexType complexType;
    /**
     * The names of the non-xsi attributes on this element; startContent uses them to find missing
     * required attributes and the defaults to add.
     */
    private final Set<StructuredQName> attributesSeen = new HashSet<StructuredQName>();
    /**
     * Makes sure xsi:nil content is reported once per element, whether the first offence is a
     * child or text.
     */
    private boolean nilContentReported;

    protected TypedContentValidator(UserComplexType complexType, Receiver next) {
        super(next);
        this.complexType = complexType;
    }

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Make the child validator skip the content of a child element that is not allowed
     */
    protected void skipChild() {
        // The skipped child's events still flow to the underlying receiver, and its subtree shares
        // this validator's context, configuration and constraint checker.
        childValidator = new SkipValidator(getUnderlyingReceiver());
        childValidator.setValidationContext(getValidationContext());
        childValidator.setPipelineConfiguration(getPipelineConfiguration());
        childValidator.setConstraintChecker(getConstraintChecker());
    }

    /**
     * Check a child element against the content model and make its validator (or skip it)
     *
     * @param name     the child's name
     * @param location its location
     * @throws XPathException if the error listener gives up
     */
    protected abstract void startChild(StructuredQName name, Location location) throws XPathException;

    /**
     * Check text content
     *
     * @param chars    the text
     * @param location its location
     * @throws XPathException if the error listener gives up
     */
    protected abstract void checkText(CharSequence chars, Location location) throws XPathException;

    public void startElement(NodeName nameCode, net.sf.saxon.type.SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Children of a nil element are skipped, not stepped through the content model, so the
        // subclass never sees them.
        if (nil) {
            if (!nilContentReported) {
                reportValidationError("The " + getContainingElementName() + " has xsi:nil=\"true\", so it must be empty",
                        location);
                nilContentReported = true;
            }
            skipChild();
        } else {
            startChild(nameCode.getStructuredQName(), location);
        }
        super.startElement(nameCode, childValidator.getAnnotation(), location, properties);
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        if (nil) {
            // Whitespace between tags is allowed even inside a nil element.
            if (!chars.toString().trim().isEmpty() && !nilContentReported) {
                reportValidationError("The " + getContainingElementName() + " has xsi:nil=\"true\", so it must be empty",
                        location);
                nilContentReported = true;
            }
        } else {
            checkText(chars, location);
        }
        // Text is forwarded whether or not it was valid; errors are only reported.
        nextReceiver.characters(chars, location, properties);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties)
            throws XPathException {
        StructuredQName name = attName.getStructuredQName();
        SimpleType annotation = typeCode;
        // xsi attributes are not recorded in attributesSeen, so they never satisfy a required
        // attribute.
        if (name.hasURI(ValidationContext.XSI)) {
            checkXsiAttribute(name.getLocalPart(), value.toString(), location);
        } else {
            attributesSeen.add(name);
            SimpleType declared = checkAttribute(name, value.toString(), location);
            if (declared != null) {
                // A declared type replaces the incoming annotation; an undeclared attribute, or
                // one of unknown type, keeps the annotation it came with.
                annotation = declared;
            }
        }
        nextReceiver.attribute(attName, annotation, value, location, properties);
    }

    private void checkXsiAttribute(String local, String value, Location location) throws XPathException {
        if (local.equals("nil")) {
            if (validateSimpleValue(BuiltInAtomicType.BOOLEAN, value, "attribute xsi:nil", location)) {
                // The value is trimmed after it is validated as a boolean, so " true " and "1"
                // make the element nil, while "false" and "0" do not.
                boolean isNil = value.trim().equals("true") || value.trim().equals("1");
                // Only NIL_ALLOWED sets nil. With NIL_DISALLOWED, the attribute is reported and
                // the content is still checked as usual.
                if (isNil && getNillability() == NIL_DISALLOWED) {
                    reportValidationError("The " + getContainingElementName()
                            + " has xsi:nil=\"true\", but its declaration is not nillable", location);
                } else if (isNil && getNillability() == NIL_ALLOWED) {
                    nil = true;
                }
            }
        } else if (!local.equals("type") && !local.equals("schemaLocation") && !local.equals("noNamespaceSchemaLocation")) {
            reportValidationError("Unknown attribute xsi:" + local, location);
        }
    }

    /**
     * Check an attribute (other than xsi:*) against the attributes the type allows
     *
     * @param name     the attribute name
     * @param value    its value
     * @param location where it is
     * @return the declared type of the attribute, if known
     * @throws XPathException if the error listener gives up
     */
    protected SimpleType checkAttribute(StructuredQName name, String value, Location location) throws XPathException {
        String what = "attribute " + Err.wrap(name.getDisplayName(), Err.ATTRIBUTE) + " of " + getContainingElementName();
        if (complexType != null) {
            // The first attribute use with the same name decides. An attribute with no matching
            // use, and every attribute of a simple type (where complexType is null), falls through
            // to the error below.
            for (AttributeUse use : complexType.getAttributeUses()) {
                if (use.getAttributeName().equals(name)) {
                    // With no target or no type, the value is not checked and null is returned, so
                    // the incoming annotation is kept.
                    SimpleType type = use.getTarget() == null ? null : use.getTarget().getType();
                    // The fixed value is compared only when the value is valid, so an invalid
                    // value gives one error, not two; the comparison uses trimmed strings through
                    // the built-in base type.
                    if (type != null && validateSimpleValue(type, value, what, location) && use.getFixedValue() != null
                            && SimpleTypeChecker.compare(SimpleTypeChecker.getBuiltInBaseType(type),
                            value.trim(), use.getFixedValue().trim()) != 0) {
                        reportValidationError("The " + what + " must have the fixed value \"" + use.getFixedValue() + "\"",
                                location);
                    }
                    return type;
                }
            }
        }
        reportValidationError("The " + what + " is not allowed by its type", location);
        return null;
    }

    public void startContent() throws XPathException {
        if (complexType != null) {
            for (AttributeUse use : complexType.getAttributeUses()) {
                StructuredQName name = use.getAttributeName();
                // Attributes present on the element need no further check here; this relies on
                // every attribute event coming before startContent.
                if (attributesSeen.contains(name)) {
                    continue;
                }
                if (use.isRequired()) {
                    reportValidationError("The " + getContainingElementName() + " must have the attribute "
                            + Err.wrap(name.getDisplayName(), Err.ATTRIBUTE), getContainingElementLocationId());
                } else if (use.getDefaultValue() != null && name.getURI().isEmpty()
                        && getValidationContext().getValidationOptions().isExpandAttributeDefaults()) {
                    // Defaults are added only for attributes in no namespace, and only when the
                    // options ask for defaults to be expanded. Otherwise, a missing optional
                    // attribute simply stays absent.
                    NamePool pool = getConfiguration().getNamePool();
                    // The name's fingerprint is allocated in the name pool and masked with
                    // FP_MASK. The default is annotated with the declared type, or with
                    // untypedAtomic when no type is known, and it is given the element's location.
                    nextReceiver.attribute(new FingerprintedQName("", "", name.getLocalPart(),
                                    pool.allocate("", "", name.getLocalPart()) & NamePool.FP_MASK),
                            use.getTarget() == null || use.getTarget().getType() == null
                                    ? BuiltInAtomicType.UNTYPED_ATOMIC : use.getTarget().getType(),
                            use.getDefaultValue(), getContainingElementLocationId(), 0);
                }
            }
        }
        // Defaults are sent before this call because startContent closes the element's attributes.
        nextReceiver.startContent();
    }
}

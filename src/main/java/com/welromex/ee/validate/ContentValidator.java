package com.welromex.ee.validate;

import com.welromex.ee.schema.Assertion;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * Abstract class representing the ComplexTypeValidator used to validate the contents of a complex type. It is also
 * used in cases where there is no type information, or where only attributes are to be validated.
 */

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * NIL_IGNORED is the default and stays in force whenever no element declaration governs
     * validation; makeValidator switches to NIL_ALLOWED or NIL_DISALLOWED only from a
     * declaration's nillable property.
     */
    public static final int NIL_IGNORED = 0;
    public static final int NIL_ALLOWED = 1;
    public static final int NIL_DISALLOWED = 2;

    private StructuredQName containingElement = null;

    private Location containingElementLocation;

    protected boolean nil = false;

    /**
     * Holds one of the NIL_ constants and starts at NIL_IGNORED (0).
     */
    private int nillability = NIL_IGNORED;

    private ElementDecl elementDecl;

    /**
     * Becomes the element's type annotation. It stays xs:untyped unless makeValidator finds a
     * governing type.
     */
    private SchemaType annotation = Untyped.getInstance();

    protected List<String> pendingMessages;

    /**
     * Set by makeChildValidator. When makeValidator reports failures and returns null, a
     * SkipValidator is put here instead, so the child's content is still passed on.
     */
    protected ContentValidator childValidator;

    /**
     * ContentValidator wraps an underlying receiver.
     *
     * @param next - the destination to which validated events will be passed
     */

    public ContentValidator(Receiver next) {
        super(next);
    }

    /**
     * Set information about the element whose content is being validated
     *
     * @param containingElement the name of the containing element
     * @param locationId the location of the containing element
     *
     */
    public void setContainingElement(StructuredQName containingElement, Location locationId) {
        this.containingElement = containingElement;
        this.containingElementLocation = locationId;
    }

    /**
     * Set the declaration by which this content validator was created. If the element had an xsi:type attribute, the
     * element decl will be for the default type.
     *
     * @param decl the element declaration
     */

    protected void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    /**
     * Get the declaration by which this content validator was created. If the element had an xsi:type attribute, the
     * element decl will be for the default type
     *
     * @return the declaration of the element whose content is being validated, if known
     */

    protected ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the name of the element whose content is being validated
     *
     * @return the name of the containing element
     */

    public StructuredQName getContainingElement() {
        return containingElement;
    }

    /**
     * Get the location of the element whose content is being validated
     *
     * @return the location of the containing element
     */

    public Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get the name of the containing element, with the string "element" prefixed to it, ready for inclusion in
     * an error message
     *
     * @return the name of the containing element suitable for use in an error message.
     */

    protected String getContainingElementName() {
        // With no containing element set, messages use the bare word "element".
        StructuredQName qname = getContainingElement();
        if (qname == null) {
            return "element";
        } else {
            return "element " + Err.wrap(qname.getDisplayName(), Err.ELEMENT);
        }
    }

    /**
     * Get the schema type that this validator is validating against
     *
     * @return the schema type that this validator is validating against
     */

    public abstract SchemaType getSchemaType();

    /**
     * Save an annotation against this ContentValidator.
     *
     * @param annotation the annotation to be attached to the stored nodes, e.g. xs:integer
     */
    protected final void setAnnotation(SchemaType annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the annotation attached to this ContentValidator.
     *
     * @return the annotation
     */
    protected final SchemaType getAnnotation() {
        return annotation;
    }

    /**
     * Get the namespace resolver, which maps namespace codes to namespaces.
     *
     * @return the namespace resolver
     */
    public NamespaceResolver getNamespaceResolver() {
        // The start tag buffer acts as the namespace resolver.
        return getStartTagBuffer();
    }

    /**
     * Set the nillability - specifically, the value of the nillable attribute of the element declaration.
     *
     * @param nillability Value indicating whether and how the element is nillable: one of
     *                    {@link #NIL_IGNORED}, {@link #NIL_ALLOWED}, {@link #NIL_DISALLOWED}.
     */
    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

    /**
     * Get the nillability.
     *
     * @return the nillability. The value indicates whether and how the element is nillable: one of
     * <ul>
     * <li>{@link #NIL_IGNORED}</li>
     * <li>{@link #NIL_ALLOWED}</li>
     * <li>{@link #NIL_DISALLOWED}</li>
     * </ul>
     */
    public int getNillability() {
        return nillability;
    }


    /**
     * Determine whether the content of this element is nilled, that is, whether xsi:nil="true" was present in the
     * element tag.
     *
     * @return true if the element is marked nil in the instance, irrespective of whether or not this is allowed
     */
    public boolean isNil() {
        return nil;
    }


    /**
     * Override startElement for error recovery
     *
     * @param nameCode       the name of the element
     * @param typeCode       the type annotation of the element
     * @param location       the locationId of the element
     * @param properties     bit-significant properties of the element
     */

    @Override
    public void startElement(NodeName nameCode,
                                  SchemaType typeCode,
                                  Location location,
                                  int properties) throws XPathException {

        // Give the constraint checker the child element's declaration before the start tag reaches
        // it. A child with no declaration (lax or type-only validation) leaves the checker's
        // earlier setting unchanged.
        if (getConstraintChecker() != null) {
            ElementDecl elementDecl = getChildValidator().getElementDeclaration();
            if (elementDecl != null) {
                getConstraintChecker().setElementDeclaration(elementDecl);
            }
        }

        // A ValidationException from downstream is reported as a validation error instead of being
        // propagated, so validation carries on past this start tag.
        try {
            nextReceiver.startElement(nameCode, typeCode, location, properties);
        } catch (ValidationException ve) {
            reportValidationError(new ValidationFailure(ve), true, location);
            // no action
        }

    }

    ///////////////////////////////////////////////////////////////////////////////
    // Convenience method to create the right kind of validator
    ///////////////////////////////////////////////////////////////////////////////


    /**
     * Identify the appropriate method of validation, ranging from lax to full depending on how much information is
     * available, and construct the appropriate validator
     *
     * @param decl              The declaration of the element, or null if not known
     * @param elementName       The element whose type is to be validated
     * @param locationId        The location of the element
     * @param validationContext The validation context
     * @param governingType     The type against which the element is to be validated, or null
     * @param validation        The kind of validation required (1 = strict, 4 = skip, 8 = by type; anything else
     *                          is treated as lax where no declaration is available)
     * @param pipe              The pipeline configuration
     * @param next              The receiver to be used for the output of the validation process
     * @param failures          An empty list which will be populated with diagnostics if validation fails
     * @return a {@link ContentValidator} (or a SkipValidator if the content is not to be validated), or null
     * if failures were reported
     * @throws MissingComponentException if a missing component is found when validating the
     *                                              instance document
     */
    public static ContentValidator makeValidator(ElementDecl decl,
                                                 StructuredQName elementName,
                                                 Location locationId,
                                                 ValidationContext validationContext,
                                                 SchemaType governingType,
                                                 final int validation,
                                                 PipelineConfiguration pipe,
                                                 Receiver next,
                                                 List<ValidationFailure> failures) throws MissingComponentException {
        // Branches are tried in this order: skip (code 4 with no xsi:type), validation by type
        // (code 8), no declaration (strict fails, anything else is lax), and finally validation
        // from the declaration with abstract, nil and xsi:type checks.
        final ContentValidator val;
        Configuration config = pipe.getConfiguration();
        int nillability = NIL_IGNORED;
        // Skip applies only when there is no governing type. With an xsi:type, code 4 falls
        // through to the branches below.
        if (validation == 4 && governingType == null) {
            val = new SkipValidator(next);
        } else {
            // Validation by type never inspects the declaration. Nillability therefore stays
            // NIL_IGNORED and no abstract-element or derivation check is made.
            if (validation == 8) {
                val = makeValidatorForType(null, governingType, pipe, next, failures);
                if (!failures.isEmpty()) {
                    return null;
                }
            } else if (decl == null) {
                // With no declaration but an xsi:type, the element is validated against that type
                // alone.
                if (governingType != null) {
                    val = makeValidatorForType(null, governingType, pipe, next, failures);
                    if (!failures.isEmpty()) {
                        return null;
                    }
                } else {
                    // Strict validation cannot proceed without a declaration. The error code
                    // depends on whether the host language is XSLT or XQuery.
                    if (validation == 1) {
                        String message = "Cannot validate " + Err.wrap(elementName.getStructuredQName().getClarkName(), Err.ELEMENT) + ": no element declaration available";
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-elt", "1");
                        if (pipe.getHostLanguage() == Configuration.XSLT) {
                            ve.setErrorCode("XTTE1512");
                        } else {
                            ve.setErrorCode("XQDY0084");
                        }
                        failures.add(ve);
                        return null;
                    } else {
                        // Neither a declaration nor a governing type is available, so validation
                        // is lax.
                        val = new LaxValidator(next);
                        val.setUnderlyingReceiver(next);
                    }
                }
            } else {
                // An abstract element declaration is rejected whatever xsi:type says.
                if (decl.isAbstract()) {
                    String msg = "Invalid element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                            ": the element is declared to be abstract";
                    ValidationFailure ve = new ValidationFailure(msg);
                    failures.add(ve);
                    return null;
                }
                nillability = decl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED;
                config.sealNamespace(decl.getTargetNamespace());
                // 631 is the fingerprint of xs:untypedAtomic
                if (governingType != null && governingType.getFingerprint() == 631) {
                    ValidationFailure ve = new ValidationFailure("Cannot use xs:untypedAtomic as governing type for validation");
                    failures.add(ve);
                    return null;
                }
                SchemaType elType = decl.getType();
                StartTagBufferEE startTagBuffer = validationContext.getStartTagBuffer();
                // Conditional type assignment needs the start tag buffer, because the alternatives
                // are tested against a node built from it. Without the buffer the declared type is
                // used unchanged.
                if (startTagBuffer != null && decl.hasTypeAlternatives()) {
                    try {
                        elType = getConditionalType(validationContext, decl);
                    } catch (XPathException e) {
                        ValidationFailure ve = new ValidationFailure("Failure during conditional type assignment: " + e.getMessage());
                        failures.add(ve);
                        return null;
                    }
                }
                // An xsi:type must be validly derived from the declared or conditionally chosen
                // type. Derivations blocked by either the declaration or that type are combined
                // with a bitwise OR. When the check passes, the xsi:type replaces that type.
                if (elType != null && governingType != null) {
                    int block = decl.getBlock() | elType.getBlock();
                    try {
                        config.checkTypeDerivationIsOK(governingType, elType, block);
                        elType = governingType;
                    } catch (SchemaException err) {
                        final ValidationFailure ve =
                                new ValidationFailure("The xsi:type is not validly derived from the declared type. " + err.getMessage());
                        ve.setConstraintReference(1, "cvc-elt", "4.3");
                        failures.add(ve);
                        return null;
                    }
                }
                // The declaration gives no type, so the content is validated as anyType unless an
                // xsi:type supplies one.
                if (elType == null) {
                    if (governingType == null) {
                        val = new AnyTypeValidator(next);
                    } else {
                        val = makeValidatorForType(decl, governingType, pipe, next, failures);
                        if (!failures.isEmpty()) {
                            return null;
                        }
                    }
                } else if (elType instanceof UserComplexType && ((ComplexType) elType).isAbstract()) {
                    // It might be better if the check for an abstract type was made when the type is
                    // loaded, but the current structure makes that difficult.
                    if (governingType == null) {
                        // Reached with no xsi:type: an abstract declared complex type cannot
                        // validate content.
                        ValidationFailure ve = new ValidationFailure("Cannot validate content against an abstract type");
                        ve.setConstraintReference(1, "cvc-complex-type", "1");
                        failures.add(ve);
                        return null;
                    } else {
                        val = makeValidatorForType(decl, governingType, pipe, next, failures);
                        if (!failures.isEmpty()) {
                            return null;
                        }
                    }
                } else {
                    // Record the effective type so it becomes the annotation below.
                    governingType = elType;
                    val = makeValidatorForType(decl, elType, pipe, next, failures);
                    if (!failures.isEmpty()) {
                        return null;
                    }
                }
            }
        }
        // Shared setup for every successful path. On the skip and lax paths decl is null, and the
        // annotation falls back to xs:untyped when no governing type was found.
        val.setPipelineConfiguration(pipe);
        val.setContainingElement(elementName.getStructuredQName(), locationId);
        val.setValidationContext(validationContext);
        val.setNillability(nillability);
        val.setElementDeclaration(decl);
        val.setAnnotation(governingType == null ? Untyped.getInstance() : governingType);
        return val;
    }

    /**
     * Returns the type of the first alternative whose test is true, or of the first alternative
     * with no test. If no alternative applies, the declared type is returned.
     */
    private static SchemaType getConditionalType(ValidationContext validationContext, ElementDecl decl) throws XPathException {
        StartTagBufferEE startTagBuffer = validationContext.getStartTagBuffer();
        SchemaType eltype = decl.getType();
        NodeInfo element = startTagBuffer.createSkeletonElementNode();
        // Alternatives are tried in declaration order and the first match wins, so a test-free
        // alternative placed early hides every later one.
        for ( TypeAlternative alt : decl.getTypeAlternatives()) {
            XPathExpression expression = alt.getCondition();
            if (expression == null) {
                eltype = alt.getSchemaType();
                break;
            }
            Controller controller = validationContext.getController();
            XPathDynamicContext context = expression.createDynamicContext(controller, element);
            Assertion.setDocumentsAndCollections(controller.getConfiguration(), context);
            ValidationParams actualParams = startTagBuffer.getPipelineConfiguration().getParseOptions().getValidationParams();
            Map<StructuredQName, XPathVariable> declaredParams = alt.getParameters();
            // Each parameter an alternative declares is bound to the value supplied in the parse
            // options' validation parameters. If none was supplied, its default value is used.
            for ( StructuredQName paramName : declaredParams.keySet()) {
                XPathVariable variable = declaredParams.get(paramName);
                Sequence paramValue = actualParams.get(paramName);
                if (paramValue != null) {
                    context.setVariable(variable, paramValue);
                } else {
                    context.setVariable(variable, variable.getDefaultValue());
                }
            }
            try {
                if (ExpressionTool.effectiveBooleanValue(expression.iterate(context))) {
                    eltype = alt.getSchemaType();
                    break;
                }
            } catch (XPathException err) {
                // A dynamic error in a test is reported only as a warning and counts as false, so
                // the next alternative is tried.
                PipelineConfiguration pipe = startTagBuffer.getPipelineConfiguration();
                XPathException warning = new XPathException(
                    "Dynamic error occurred during evaluation of Conditional Type Alternative test: " + err.getMessage(), err);
                pipe.getErrorListener().warning(
                    warning);
            }
        }
        return eltype;
    }

    /**
     * Get the child ContentValidator (the ContentValidator for the content of the element validated by EE).
     *
     * @return the child ContentValidator
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Construct the appropriate ContentValidator for the content of a named type
     *
     * @param schemaType the type to create a validator for
     * @return the appropriate validator, or null if failures were reported
     */

    public static ContentValidator makeValidatorForType(ElementDecl elementDecl,
                                                        SchemaType schemaType,
                                                        PipelineConfiguration pipe,
                                                        Receiver nextReceiver,
                                                        List<ValidationFailure> failures) throws MissingComponentException {
        final ContentValidator val;
        // Simple types other than xs:untypedAtomic, and anyType, are handled before the cast to
        // ComplexType below.
        if (schemaType instanceof SimpleType && schemaType.getFingerprint() != 631) {
            val = new SimpleContentValidator(elementDecl, schemaType, nextReceiver);
        } else if (schemaType instanceof AnyType) {
            val = new AnyTypeValidator(elementDecl, nextReceiver);
        } else if (schemaType.getFingerprint() == 631) {
            // 631 is the fingerprint of xs:untypedAtomic
            ValidationFailure ve = new ValidationFailure("Cannot use xs:untypedAtomic as governing type for validation");
            failures.add(ve);
            return null;

        } else {
            ComplexType complexType = (ComplexType) schemaType;
            // Simple content is tested before abstractness, so an abstract complex type with
            // simple content gets a SimpleContentValidator rather than a failure.
            if (complexType.isSimpleContent()) {
                val = new SimpleContentValidator(elementDecl, complexType, nextReceiver);
            } else if (complexType.isAbstract()) {
                ValidationFailure ve = new ValidationFailure("Cannot validate content against an abstract type");
                ve.setConstraintReference(1, "cvc-complex-type", "1");
                failures.add(ve);
                return null;

            } else if (complexType.isEmptyContent()) {
                // Empty, all and general complex content each require a UserComplexType.
                val = new EmptyContentValidator((UserComplexType) complexType, nextReceiver);
            } else if (complexType.isAllContent()) {
                val = new AllElementValidator((UserComplexType) complexType, nextReceiver);
            } else {
                val = new ComplexContentValidator(elementDecl, (UserComplexType) complexType, nextReceiver);
            }
        }
        return val;
    }

    /**
     * Report any outstanding invalidity, then pass on the end of the document.
     *
     * @throws XPathException if an error occurs
     */

    @Override
    public void endDocument() throws XPathException {
        // Outstanding invalidity is reported before the end of the document is passed downstream.
        reportIfInvalid();
        nextReceiver.endDocument();
    }

    /**
     * Create a child validator if required, handling validation errors appropriately.
     *
     * @param decl        declaration of the element
     * @param elementName name of the element being validated
     * @param location    location of the element
     * @param validate    validation code
     * @throws XPathException if reporting a validation error fails
     */
    protected void makeChildValidator(ElementDecl decl, StructuredQName elementName, Location location, int validate) throws XPathException {
        // A fresh list per child keeps failures from earlier siblings from being reported again.
        List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
        childValidator = makeValidator(decl,
                elementName,
                location,
                getValidationContext(),
                getValidationContext().getXSIType(),
                validate,
                getPipelineConfiguration(),
                getUnderlyingReceiver(),
                failures);
        // Every failure is reported. On the first one, a null result is replaced by a
        // SkipValidator that has the same validation context.
        for (ValidationFailure failure : failures) {
            reportValidationError(failure, false, location);
            if (childValidator == null) {
                childValidator = new SkipValidator(getUnderlyingReceiver());
                childValidator.setValidationContext(getValidationContext());
            }
        }
        // The same constraint checker is handed down to each child validator.
        if (childValidator != null) {
            childValidator.setConstraintChecker(getConstraintChecker());
        }
    }

}

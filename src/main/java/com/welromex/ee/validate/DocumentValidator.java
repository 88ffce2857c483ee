/*
 * Handles the document node and its single outermost element. startElement chooses the child
 * validator for that element and passes the element on with that validator's type annotation.
 * endDocument resolves IDREFs and sends statistics before the document ends. One ConstraintChecker
 * is created here for the whole document, so that ID values from every level meet in one set.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * The validator of the document node: it starts the validation of the outermost element from the global
 * declaration of its name (strictly or laxly, as asked), or of the name or against the type that the parse options
 * require, checks the document-wide constraints at the end, and
 * then fails the episode if any error was reported.
 */
public class DocumentValidator extends ContentValidator {

    private final int validation;

    /**
     * Create the validator
     *
     * @param context    the validation context
     * @param validation 1 for strict validation, 2 for lax
     * @param next       the receiver of the validated events
     */
    public DocumentValidator(ValidationContext context, int validation, Receiver next) {
        super(next);
        this.validation = validation;
        setValidationContext(context);
        setPipelineConfiguration(context.getPipelineConfiguration());
        // Created once per document. The top-level-type branch and every SkipValidator pass this
        // same instance on; a second checker would split the set of IDs.
        setConstraintChecker(new ConstraintChecker(context));
    }

    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        StructuredQName name = nameCode.getStructuredQName();
        ParseOptions options = getValidationContext().getValidationOptions();
        StructuredQName required = options.getTopLevelElement();
        // A wrong name is reported but validation goes on, using the declaration of the required
        // name rather than that of the element actually found.
        if (required != null && !required.equals(name)) {
            reportValidationError("The outermost element must be " + Err.wrap(required.getDisplayName(), Err.ELEMENT)
                    + ", not " + Err.wrap(name.getDisplayName(), Err.ELEMENT), location);
        }
        ElementDecl decl = getConfiguration().getElementDeclaration(required != null ? required : name);
        if (options.getTopLevelType() == null) {
            // Without a required type, the element is validated against the declaration found, in
            // the mode given to the constructor.
            makeChildValidator(decl, name, location, validation);
        } else {
            List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
            // With a required type, problems found while building the validator are gathered in
            // failures instead of being thrown; each one is then reported at the element's
            // location.
            childValidator = makeValidator(null, name, location, getValidationContext(), options.getTopLevelType(), 8,
                    getPipelineConfiguration(), getUnderlyingReceiver(), failures);
            for (ValidationFailure failure : failures) {
                reportValidationError(failure, false, location);
            }
            // If no validator could be built for the type, the element's content is passed through
            // unchecked so that its events still reach the receiver.
            if (childValidator == null) {
                childValidator = new SkipValidator(getUnderlyingReceiver());
                childValidator.setValidationContext(getValidationContext());
            }
            childValidator.setConstraintChecker(getConstraintChecker());
        }
        super.startElement(nameCode, childValidator.getAnnotation(), location, properties);
    }

    public void endDocument() throws XPathException {
        // References are checked only here, once every ID in the document has been collected.
        getConstraintChecker().checkReferences();
        getValidationContext().sendStatistics();
        super.endDocument();
    }
}

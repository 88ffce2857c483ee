package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * The validator of the document node: it starts the validation of the outermost element from the global
 * declaration of its name (strictly or laxly, as asked), checks the document-wide constraints at the end, and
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
        ElementDecl decl = getConfiguration().getElementDeclaration(name);
        makeChildValidator(decl, name, location, validation);
        super.startElement(nameCode, childValidator.getAnnotation(), location, properties);
    }

    public void endDocument() throws XPathException {
        getConstraintChecker().checkReferences();
        super.endDocument();
    }
}

/*
 * Passes an element's content through without checks. Each child start tag gets a new
 * SkipValidator that shares this one's context, pipeline configuration and constraint checker, so
 * the whole subtree is skipped to any depth. The child's incoming type annotation is passed on
 * unchanged.
 */
package com.welromex.ee.validate;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;

/**
 * The validator for content that is not validated (processContents="skip", or content after an error): every
 * event is passed on unchecked, and so are the events of descendants.
 */
public class SkipValidator extends ContentValidator {

    public SkipValidator(Receiver next) {
        super(next);
    }

    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // A fresh validator for each child keeps no state between siblings.
        childValidator = new SkipValidator(getUnderlyingReceiver());
        childValidator.setValidationContext(getValidationContext());
        childValidator.setPipelineConfiguration(getPipelineConfiguration());
        childValidator.setConstraintChecker(getConstraintChecker());
        super.startElement(nameCode, typeCode, location, properties);
    }
}

/*
 * Validates xs:anyType content by reusing LaxValidator unchanged: attributes and children are
 * checked against global declarations of their names where these exist, and are otherwise
 * accepted.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.event.Receiver;

/**
 * The validator for content of type xs:anyType: any attributes and any children, each validated laxly (against
 * a global declaration of its name where there is one).
 */
public class AnyTypeValidator extends LaxValidator {

    public AnyTypeValidator(Receiver next) {
        super(next);
    }

    public AnyTypeValidator(ElementDecl decl, Receiver next) {
        super(next);
    }
}

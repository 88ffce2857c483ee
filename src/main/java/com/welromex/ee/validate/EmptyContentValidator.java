/*
 * Rejects any child element or non-whitespace text in an element whose type has empty content;
 * attributes are still checked by the inherited code. The reported flag limits each element to one
 * error, so a child followed by stray text gives a single message.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * The validator for an element whose type has empty content: only attributes (and whitespace) are allowed.
 */
public class EmptyContentValidator extends TypedContentValidator {

    private boolean reported;

    public EmptyContentValidator(UserComplexType type, Receiver next) {
        super(type, next);
    }

    public SchemaType getSchemaType() {
        return complexType;
    }

    protected void startChild(StructuredQName name, Location location) throws XPathException {
        report("the child element " + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed", location);
        // The child's whole subtree is passed on unchecked.
        skipChild();
    }

    protected void checkText(CharSequence chars, Location location) throws XPathException {
        // Whitespace, such as line breaks between tags, is accepted.
        if (!chars.toString().trim().isEmpty()) {
            report("text is not allowed", location);
        }
    }

    private void report(String what, Location location) throws XPathException {
        if (!reported) {
            reported = true;
            reportValidationError("The " + getContainingElementName() + " must be empty: " + what, location);
        }
    }
}

/*
 * Gathers all the text of an element of simple type or simple content and validates it once, at
 * the end tag, so text split over several characters events is checked as a whole. A child element
 * is reported, skipped, and stops the end-tag check. For a simple type, complexType is null, so
 * the inherited checkAttribute reports every attribute that is not an xsi attribute.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.SimpleTypeChecker;
import com.welromex.ee.schema.UserComplexType;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * The validator for an element of a simple type, or of a complex type with simple content: child elements are
 * not allowed, and the text is validated against the simple type at the end tag (an empty element takes the
 * declaration's default value; a fixed value must be matched).
 */
public class SimpleContentValidator extends TypedContentValidator {

    private final ElementDecl decl;
    private final SchemaType type;
    private final SimpleType contentType;
    private final StringBuilder text = new StringBuilder();
    private boolean childSeen;

    public SimpleContentValidator(ElementDecl decl, SchemaType type, Receiver next) {
        super(type instanceof UserComplexType ? (UserComplexType) type : null, next);
        this.decl = decl;
        this.type = type;
        // For a complex type, this is its simple content type; when that is null, the end-tag
        // check is skipped.
        this.contentType = type instanceof SimpleType ? (SimpleType) type : ((UserComplexType) type).getSimpleContentType();
    }

    public SchemaType getSchemaType() {
        return type;
    }

    protected void startChild(StructuredQName name, Location location) throws XPathException {
        if (!childSeen) {
            reportValidationError("The " + getContainingElementName() + " has simple content, so the child element "
                    + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed", location);
            childSeen = true;
        }
        skipChild();
    }

    protected void checkText(CharSequence chars, Location location) {
        text.append(chars);
    }

    public void endElement() throws XPathException {
        if (!nil && !childSeen && contentType != null) {
            String value = text.toString();
            Location location = getContainingElementLocationId();
            // The default applies only when no text arrived at all; whitespace-only text is
            // validated as it stands. The default is also sent downstream, so the output element
            // carries it.
            if (value.isEmpty() && decl != null && decl.getDefaultValue() != null) {
                value = decl.getDefaultValue();
                nextReceiver.characters(value, location, 0);
            }
            // The fixed value is compared only after the content is found valid, and the default,
            // if used, is what gets compared. Both sides are trimmed and compared through the
            // built-in base type rather than as plain strings.
            if (validateSimpleValue(contentType, value, "content of " + getContainingElementName(), location)
                    && decl != null && decl.getFixedValue() != null
                    && SimpleTypeChecker.compare(SimpleTypeChecker.getBuiltInBaseType(contentType),
                    value.trim(), decl.getFixedValue().trim()) != 0) {
                reportValidationError("The " + getContainingElementName() + " must have the fixed value \""
                        + decl.getFixedValue() + "\"", location);
            }
        }
        nextReceiver.endElement();
    }
}

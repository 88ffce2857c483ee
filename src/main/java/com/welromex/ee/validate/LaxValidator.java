/*
 * Validates laxly against global declarations. Each child element gets a child validator in mode 2
 * with the declaration found for its name, or null. Text is accepted without checks. Attributes
 * are validated only when a global attribute declaration with a type exists.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Lax validation: a child element or attribute is validated if a global declaration of its name is available,
 * and accepted otherwise (with the children of an undeclared element treated laxly in turn).
 */
public class LaxValidator extends TypedContentValidator {

    public LaxValidator(Receiver next) {
        // There is no complex type, so the inherited startContent checks no required attributes
        // and adds no defaults.
        super(null, next);
    }

    public SchemaType getSchemaType() {
        return AnyType.getInstance();
    }

    protected void startChild(StructuredQName name, Location location) throws XPathException {
        makeChildValidator(getConfiguration().getElementDeclaration(name), name, location, 2);
    }

    protected void checkText(CharSequence chars, Location location) {
    }

    protected SimpleType checkAttribute(StructuredQName name, String value, Location location) throws XPathException {
        AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(name);
        if (decl != null && decl.getType() != null) {
            validateSimpleValue(decl.getType(), value, "attribute " + Err.wrap(name.getDisplayName(), Err.ATTRIBUTE)
                    + " of " + getContainingElementName(), location);
            return decl.getType();
        }
        // Unlike the inherited check, an undeclared attribute is not an error; returning null
        // leaves its incoming annotation in place.
        return null;
    }
}

/*
 * Collects the ID and IDREF values of one document as validators report valid simple values. IDs
 * are checked for duplicates at once. IDREFs are stored with their locations and resolved only by
 * checkReferences, so a reference may come before the ID it names. The element declaration set
 * most recently is used only to name the element in duplicate-ID messages.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.SimpleTypeChecker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * Checks the document-wide constraints: every ID value is unique, and every IDREF value refers to an ID in the
 * document (checked at the end).
 */
public class ConstraintChecker {

    private final ValidationContext context;
    /**
     * Every ID value seen so far; the values arrive trimmed from
     * ValidatingFilter.validateSimpleValue.
     */
    private final Set<String> ids = new HashSet<String>();
    /**
     * Each entry is a pair: the IDREF value as a String at index 0 and its Location at index 1.
     */
    private final List<Object[]> idrefs = new ArrayList<Object[]>();
    private ElementDecl elementDeclaration;

    public ConstraintChecker(ValidationContext context) {
        this.context = context;
    }

    /**
     * Say which element declaration governs the element now starting
     *
     * @param decl the declaration
     */
    public void setElementDeclaration(ElementDecl decl) {
        elementDeclaration = decl;
    }

    /**
     * Note a valid value: an ID is checked for uniqueness, an IDREF kept for the check at the end
     *
     * @param type     its type
     * @param value    the value
     * @param location where it is
     * @throws XPathException if the error listener gives up
     */
    public void checkValue(SimpleType type, String value, Location location) throws XPathException {
        if (SimpleTypeChecker.isDerivedFrom(type, BuiltInAtomicType.ID)) {
            // Set.add returns false for a value already present, so the second and each later "a1"
            // is reported, but the first is not.
            if (!ids.add(value)) {
                String where = elementDeclaration == null ? "" : " (in element "
                        + elementDeclaration.getComponentName().getDisplayName() + ")";
                context.reportError(new ValidationFailure("The ID value \"" + value + "\" is not unique" + where), location);
            }
        } else if (SimpleTypeChecker.isDerivedFrom(type, BuiltInAtomicType.IDREF)) {
            idrefs.add(new Object[]{value, location});
        }
    }

    /**
     * At the end of the document, report every IDREF value that no ID matches
     *
     * @throws XPathException if the error listener gives up
     */
    public void checkReferences() throws XPathException {
        for (Object[] ref : idrefs) {
            // Each unmatched reference is reported separately, in the order the references were
            // seen, at the location where it occurred.
            if (!ids.contains((String) ref[0])) {
                context.reportError(new ValidationFailure("The IDREF value \"" + ref[0] + "\" does not match any ID"),
                        (Location) ref[1]);
            }
        }
    }
}

/*
 * Marks a derivation as a restriction: getDerivationMethod always returns Saxon's restriction
 * constant, and everything else comes from XSDDerivation.
 */
package com.welromex.ee.schema.sdoc;

import net.sf.saxon.type.SchemaType;

/**
 * An xs:restriction element, in a simple type, simple content or complex content.
 */
public class XSDRestriction extends XSDDerivation {

    public int getDerivationMethod() {
        return SchemaType.DERIVATION_RESTRICTION;
    }
}

/*
 * Supplies the extension derivation method; base handling and child sorting come from
 * XSDDerivation.
 */
package com.welromex.ee.schema.sdoc;

import net.sf.saxon.type.SchemaType;

/**
 * An xs:extension element, in simple content or complex content.
 */
public class XSDExtension extends XSDDerivation {

    public int getDerivationMethod() {
        return SchemaType.DERIVATION_EXTENSION;
    }
}

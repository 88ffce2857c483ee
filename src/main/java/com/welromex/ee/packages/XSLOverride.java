/*
 * Runs compile-time checks on xsl:override: no attribute is examined, and validate raises XTSE0010
 * unless the direct parent is xsl:use-package.
 */
package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:override: the components of a used package that the using package overrides; it has no attributes.
 */
public class XSLOverride extends StyleElement {

    /**
     * Reads and reports nothing.
     */
    public void prepareAttributes() {
    }

    /** It is a child of xsl:use-package (XTSE0010). */
    public void validate() throws XPathException {
        if (!(getParent() instanceof XSLUsePackage)) {
            compileError("xsl:override must be a child of xsl:use-package", "XTSE0010");
        }
    }
}

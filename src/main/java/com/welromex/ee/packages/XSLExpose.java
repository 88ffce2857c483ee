/*
 * Runs compile-time checks on xsl:expose: prepareAttributes tests that component, names and
 * visibility are present, and validate checks that the element is placed directly in the package.
 */
package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:expose: the visibility that the package gives its components of a kind and names.
 */
public class XSLExpose extends StyleElement {

    /** The required attributes are there (XTSE0010). */
    public void prepareAttributes() throws XPathException {
        // Attributes are looked up in no namespace, and each absent one is passed by name to
        // reportAbsence.
        for (String att : new String[]{"component", "names", "visibility"}) {
            if (getAttributeValue("", att) == null) {
                reportAbsence(att);
            }
        }
    }

    /** It is a child of the package element (XTSE0010). */
    public void validate() throws XPathException {
        // Only the direct parent counts, so an xsl:expose nested deeper raises XTSE0010 even when
        // xsl:package is an ancestor.
        if (!(getParent() instanceof XSLPackage)) {
            compileError("xsl:expose must be a child of xsl:package", "XTSE0010");
        }
    }
}

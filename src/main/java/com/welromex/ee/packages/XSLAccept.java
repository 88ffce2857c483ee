/*
 * Runs compile-time checks on xsl:accept: prepareAttributes tests that component, names and
 * visibility are present, and validate then checks where the element sits in the tree.
 */
package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:accept: the components of a used package (by kind and names) that are accepted, with the visibility given.
 */
public class XSLAccept extends StyleElement {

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

    /** It is a child of xsl:use-package (XTSE0010). */
    public void validate() throws XPathException {
        // Only the direct parent counts, and the message is built from the element's own local
        // name.
        if (!(getParent() instanceof XSLUsePackage)) {
            compileError("xsl:" + getLocalPart() + " must be a child of xsl:use-package", "XTSE0010");
        }
    }
}

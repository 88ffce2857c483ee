/*
 * Checks at compile time that xsl:use-package has a name attribute in no namespace; no other
 * attribute is read here.
 */
package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:use-package: the package used, by its name and (optionally) the versions accepted.
 */
public class XSLUsePackage extends StyleElement {

    /** The name is required (XTSE0010). */
    public void prepareAttributes() throws XPathException {
        if (getAttributeValue("", "name") == null) {
            reportAbsence("name");
        }
    }
}

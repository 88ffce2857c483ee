package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:accept: the components of a used package (by kind and names) that are accepted, with the visibility given.
 */
public class XSLAccept extends StyleElement {

    private String component;
    private String names;
    private String visibility;

    public void prepareAttributes() throws XPathException {
        component = getAttributeValue("", "component");
        names = getAttributeValue("", "names");
        visibility = getAttributeValue("", "visibility");
        for (String[] att : new String[][]{{"component", component}, {"names", names}, {"visibility", visibility}}) {
            if (att[1] == null) {
                reportAbsence(att[0]);
            }
        }
    }

    /** It is a child of xsl:use-package (XTSE0010). */
    public void validate() throws XPathException {
        if (!(getParent() instanceof XSLUsePackage)) {
            compileError("xsl:" + getLocalPart() + " must be a child of xsl:use-package", "XTSE0010");
        }
    }
}

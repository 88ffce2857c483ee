package com.welromex.ee.packages;

import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLPackage;
import net.sf.saxon.trans.XPathException;

/**
 * xsl:expose: the visibility that the package gives its components of a kind and names.
 */
public class XSLExpose extends StyleElement {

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

    /** It is a child of the package element (XTSE0010). */
    public void validate() throws XPathException {
        if (!(getParent() instanceof XSLPackage)) {
            compileError("xsl:expose must be a child of xsl:package", "XTSE0010");
        }
    }
}

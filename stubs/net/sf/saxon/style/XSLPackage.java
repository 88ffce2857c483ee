// Stand-in for the host engine's class net.sf.saxon.style.XSLPackage: the top-level element of a stylesheet
// (xsl:package, xsl:stylesheet or xsl:transform).
package net.sf.saxon.style;

public class XSLPackage extends StyleElement {

    /**
     * Reads no attributes, unlike Saxon's, which reads name, package-version and the rest.
     */
    public void prepareAttributes() {
    }
}

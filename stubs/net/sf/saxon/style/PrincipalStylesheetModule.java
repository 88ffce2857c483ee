// Stand-in for the host engine's class net.sf.saxon.style.PrincipalStylesheetModule: the module of a package's
// top-level element.
package net.sf.saxon.style;

public class PrincipalStylesheetModule {

    /**
     * Ignores the element, which Saxon's module keeps.
     */
    public PrincipalStylesheetModule(XSLPackage packageElement) {
    }

}

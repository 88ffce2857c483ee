/*
 * Gives validation-time XPath a dynamic context whose URI resolver throws on every request, so any
 * document load through that resolver fails with an XPathException that names the requested href.
 */
package com.welromex.ee.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.trans.XPathException;

/**
 * Support for XPath expressions evaluated during validation (assertions and type alternatives), which must not
 * depend on anything outside the element being validated.
 */
public class Assertion {

    /**
     * Set up the dynamic context of such an expression so that it cannot read documents: any call on doc() or
     * similar is refused.
     *
     * @param config  the configuration
     * @param context the dynamic context of the expression
     */
    public static void setDocumentsAndCollections(Configuration config, XPathDynamicContext context) {
        // The base URI is ignored, and the error is raised whatever the href.
        context.setURIResolver((href, base) -> {
            throw new XPathException("Documents cannot be read while validating (requested: " + href + ")");
        });
    }
}

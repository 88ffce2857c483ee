// Stand-in for the host engine's interface net.sf.saxon.lib.SchemaURIResolver.
package net.sf.saxon.lib;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

public interface SchemaURIResolver {

    /** The schema documents at these locations, or null to leave them to the standard resolver. */
    Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException;
}

/*
 * Turns schema locations into stream sources by resolving each one against the referring
 * document's base URI, or against the current working directory when there is none. The sources
 * come back in the order of the locations, and the target namespace is not used.
 */
package com.welromex.config.ee;

import com.welromex.config.EnterpriseConfiguration;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * The standard schema URI resolver: each schema location is taken as a URI relative to the base URI of the
 * referring document (or to the current directory), and read from there.
 */
public class StandardSchemaResolver implements SchemaURIResolver {

    /**
     * The configuration is accepted but not kept; the resolver holds no state.
     */
    public StandardSchemaResolver(EnterpriseConfiguration config) {
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        Source[] sources = new Source[locations.length];
        for (int i = 0; i < locations.length; i++) {
            try {
                // A null base URI means the current working directory, taken as a file URI.
                URI base = baseURI == null ? new File(".").getAbsoluteFile().toURI() : new URI(baseURI);
                // Spaces are escaped first because URI.resolve rejects them with
                // IllegalArgumentException; with base file:/data/, the location "my schema.xsd"
                // becomes file:/data/my%20schema.xsd.
                String absolute = base.resolve(locations[i].replace(" ", "%20")).toString();
                sources[i] = new StreamSource(absolute);
            } catch (URISyntaxException | IllegalArgumentException e) {
                // The first bad location ends the whole call, so no sources are returned for the
                // others.
                throw new XPathException("Invalid schema location " + locations[i] + ": " + e.getMessage());
            }
        }
        // An empty locations array gives an empty result.
        return sources;
    }
}

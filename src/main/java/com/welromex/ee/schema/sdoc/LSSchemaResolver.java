/*
 * Adapts a DOM LSResourceResolver to the schema URI resolution interface, turning each LSInput it
 * returns into a Source, one per requested location.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.jaxp.URIResourceResolver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.SchemaURIResolver;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A schema URI resolver that asks a DOM LSResourceResolver (as set on a JAXP SchemaFactory or Validator) for the
 * schema documents. If it finds none for a location, the standard resolver is used.
 */
public class LSSchemaResolver implements SchemaURIResolver {

    private final LSResourceResolver resolver;

    public LSSchemaResolver(LSResourceResolver resolver, Configuration config) {
        this.resolver = resolver;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) {
        List<Source> sources = new ArrayList<Source>();
        for (String location : locations) {
            // The resource type is the XML Schema namespace URI, the namespace is the target
            // namespace being sought, and publicId is always null.
            LSInput in = resolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI, targetNamespace, null, location, baseURI);
            if (in == null) {
                // One unresolved location makes the whole call return null, discarding any sources
                // already found for earlier locations.
                return null;
            }
            sources.add(URIResourceResolver.toSource(in, location));
        }
        return sources.toArray(new Source[0]);
    }
}

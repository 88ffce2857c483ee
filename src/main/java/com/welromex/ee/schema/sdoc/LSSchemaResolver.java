package com.welromex.ee.schema.sdoc;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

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
            LSInput in = resolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI, targetNamespace, null, location, baseURI);
            if (in == null) {
                return null;
            }
            StreamSource ss = new StreamSource();
            ss.setSystemId(in.getSystemId() != null ? in.getSystemId() : location);
            if (in.getCharacterStream() != null) {
                ss.setReader(in.getCharacterStream());
            } else if (in.getByteStream() != null) {
                ss.setInputStream(in.getByteStream());
            } else if (in.getStringData() != null) {
                ss.setReader(new StringReader(in.getStringData()));
            }
            sources.add(ss);
        }
        return sources.toArray(new Source[0]);
    }
}

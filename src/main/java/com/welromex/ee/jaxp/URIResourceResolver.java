/*
 * Adapts a DOM Level 3 LSResourceResolver to the JAXP URIResolver interface, turning each LSInput
 * it returns into a StreamSource.
 */
package com.welromex.ee.jaxp;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A URIResolver that asks a DOM LSResourceResolver for the resources read during validation.
 */
public class URIResourceResolver implements URIResolver {

    private final LSResourceResolver resolver;

    public URIResourceResolver(LSResourceResolver resolver) {
        this.resolver = resolver;
    }

    public LSResourceResolver getLSResourceResolver() {
        return resolver;
    }

    public Source resolve(String href, String base) {
        // Every request is made with the XML 1.0 recommendation URI as the resource type, and with
        // no namespace or public id.
        LSInput in = resolver.resolveResource("http://www.w3.org/TR/REC-xml", null, null, href, base);
        if (in == null) {
            // Null tells the caller to fall back on its own default resolution.
            return null;
        }
        return toSource(in, href);
    }

    /**
     * Make a stream source of a resolved input: its character stream, byte stream or string data
     *
     * @param in       the input the LSResourceResolver returned
     * @param systemId the system id to use when the input has none
     * @return the source
     */
    public static Source toSource(LSInput in, String systemId) {
        StreamSource ss = new StreamSource();
        // The input's own system id wins; otherwise the requested href is used.
        ss.setSystemId(in.getSystemId() != null ? in.getSystemId() : systemId);
        // A character stream wins over a byte stream, which wins over string data; with none of
        // them, the source carries only its system id.
        if (in.getCharacterStream() != null) {
            ss.setReader(in.getCharacterStream());
        } else if (in.getByteStream() != null) {
            ss.setInputStream(in.getByteStream());
        } else if (in.getStringData() != null) {
            ss.setReader(new StringReader(in.getStringData()));
        }
        return ss;
    }
}

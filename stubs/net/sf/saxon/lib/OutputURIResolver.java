// Stand-in for the host engine's class net.sf.saxon.lib.OutputURIResolver: where a secondary result document is
// written: a file at its absolute URI.
package net.sf.saxon.lib;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public class OutputURIResolver {

    /** A resolver for one result document. */
    public OutputURIResolver newInstance() {
        return new OutputURIResolver();
    }

    /** A result for the href, resolved against the base URI. */
    public Result resolve(String href, String base) throws TransformerException {
        URI uri = base == null ? URI.create(href) : URI.create(base).resolve(href);
        if (!uri.isAbsolute()) {
            uri = new File(uri.getPath()).toURI();
        }
        // Only the system ID is set in this stub, so close finds no stream to close; Saxon's
        // standard resolver opens the file itself and hands over the open stream.
        return new StreamResult(uri.toString());
    }

    /** The result is complete: close the stream that was opened for it. */
    public void close(Result result) throws TransformerException {
        OutputStream os = ((StreamResult) result).getOutputStream();
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }
}

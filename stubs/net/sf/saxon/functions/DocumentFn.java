// Stand-in for the host engine's class net.sf.saxon.functions.DocumentFn: reads the document at a URI, as a tree
// (doc(), in the stand-in's function table) or as events sent to a receiver (for streaming).
package net.sf.saxon.functions;

import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

public class DocumentFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Each call builds a fresh tree; Saxon's pool returns the same document node for a
        // repeated URI.
        TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
        // Only the first item is read; Saxon's document() handles every item and a base-node
        // argument.
        sendDoc(arguments[0].head().getStringValue(), getRetainedStaticContext().getStaticBaseURIString(), context, null,
                builder, new ParseOptions());
        return builder.getCurrentRoot();
    }

    /** Parse the document at the URI (resolved against the base), sending its events to the receiver. */
    public static void sendDoc(String href, String baseURI, XPathContext context, Location locator, Receiver out,
                               ParseOptions options) throws XPathException {
        String uri;
        try {
            uri = ResolveURI.makeAbsolute(href, baseURI);
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new XPathException("Invalid URI " + href + ": " + e.getMessage(), "FODC0005", locator);
        }
        URIResolver resolver = context.getController().getURIResolver();
        try {
            Source source = resolver == null ? null : resolver.resolve(href, baseURI);
            Sender.send(source == null ? new StreamSource(uri) : source, out, options);
        } catch (TransformerException e) {
            throw e instanceof XPathException ? (XPathException) e : new XPathException(e.getMessage(), "FODC0002", locator);
        }
    }
}

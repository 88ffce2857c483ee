// Stand-in for the host engine's class net.sf.saxon.PreparedStylesheet: a compiled stylesheet. Compiling and running
// XSLT is the host's work; the stand-in hands the stylesheet, as text, to the JDK's own XSLT 1.0 processor, and reads
// the result back into a tree.
package net.sf.saxon;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

public class PreparedStylesheet {

    private final Configuration config;
    private final Templates templates;

    public PreparedStylesheet(Configuration config, NodeInfo stylesheet) throws XPathException {
        this.config = config;
        try {
            templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(text(stylesheet))));
        } catch (TransformerException e) {
            // Every compile failure gets the code FOER0000 here, where the host engine reports
            // static errors with their own XSLT error codes.
            throw new XPathException(e.getMessage(), "FOER0000");
        }
    }

    private String text(NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        Receiver out = config.getSerializerFactory().getReceiver(new StreamResult(sw), config.makePipelineConfiguration(), new Properties());
        node.copy(out, 6, ExplicitLocation.UNKNOWN_LOCATION);
        out.close();
        return sw.toString();
    }

    /** The result document of the stylesheet applied to the source. */
    public NodeInfo transform(NodeInfo source) throws XPathException {
        StringWriter result = new StringWriter();
        try {
            // Source and result pass through as serialized text, so the tree returned is a new
            // document, and the node identities and type annotations of the source do not reach
            // it.
            templates.newTransformer().transform(new StreamSource(new StringReader(text(source))), new StreamResult(result));
        } catch (TransformerException e) {
            throw new XPathException(e.getMessage(), "FOER0000");
        }
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(result.toString())), builder, new ParseOptions());
        return builder.getCurrentRoot();
    }
}

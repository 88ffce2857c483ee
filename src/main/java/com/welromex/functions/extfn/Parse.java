/*
 * Parses XML text into a tree and returns its document node. build() is shared with ParseHtml,
 * which passes a SAX source carrying an HTML parser instead of a stream.
 */
package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.SequenceType;

/**
 * parse($xml): the document node of the XML text, or () for ()
 */
public class Parse extends VendorFunction {

    public Parse() {
        super("parse", 1, SequenceType.OPTIONAL_ITEM, SequenceType.OPTIONAL_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item text = arguments[0].iterate().next();
        // The string is read from memory, and no system ID is given to the source.
        return text == null ? null
                : build(context.getConfiguration(), new StreamSource(new StringReader(text.getStringValue())));
    }

    /** The document built from the source; a parse error is FODC0006. */
    static NodeInfo build(Configuration config, Source source) throws XPathException {
        // A TinyBuilder collects the parse events into a tree. A new one per call means each parse
        // yields a separate document.
        TinyBuilder builder = new TinyBuilder(config.makePipelineConfiguration());
        try {
            // Default parse options are used; for a SAXSource, the reader it carries does the
            // parsing.
            Sender.send(source, builder, new ParseOptions());
        } catch (XPathException e) {
            // Any failure, including one from an HTML reader, is reported as FODC0006 with the
            // parser's message.
            throw new XPathException("The text is not well-formed: " + e.getMessage(), "FODC0006");
        }
        // Once send() has completed, getCurrentRoot() gives the document node the builder made.
        return builder.getCurrentRoot();
    }
}

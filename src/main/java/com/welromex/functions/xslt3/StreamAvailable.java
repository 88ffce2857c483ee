/*
 * Implements stream-available(): resolves the URI against the current working directory and parses
 * the whole document into a Sink that discards the events. It reports whether that succeeded.
 */
package com.welromex.functions.xslt3;

import java.io.File;
import java.net.URI;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * The function stream-available(): true if the document at the URI (relative to the current directory) can be
 * read and parsed, false otherwise, including for the empty sequence
 */
public class StreamAvailable extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item href = arguments[0].head();
        // The empty sequence gives false without any attempt to read.
        if (href == null) {
            return BooleanValue.FALSE;
        }
        try {
            // A relative href resolves against the directory the process runs in. For example,
            // "a.xml" becomes a file URI in that directory.
            URI uri = new File("").toURI().resolve(href.getStringValue());
            // The whole document is parsed, so a well-formedness error anywhere in it makes the
            // document unavailable.
            Sender.send(new StreamSource(uri.toString()), new Sink(context.getController().makePipelineConfiguration()),
                    new ParseOptions());
            return BooleanValue.TRUE;
        } catch (XPathException | IllegalArgumentException e) {
            return BooleanValue.FALSE;
        }
    }
}

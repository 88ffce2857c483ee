/*
 * Parses HTML text, however malformed, into a document node by handing TagSoup's SAX parser to
 * Parse.build, which builds the tree from the events the parser fires.
 */
package com.welromex.functions.extfn;

import java.io.StringReader;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;

/**
 * parse-html($html): the document node of the HTML text, read by an HTML parser that mends it into well-formed
 * XHTML (elements in the XHTML namespace), or () for ()
 */
public class ParseHtml extends VendorFunction {

    public ParseHtml() {
        super("parse-html", 1, SequenceType.OPTIONAL_ITEM, SequenceType.OPTIONAL_STRING);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item text = arguments[0].iterate().next();
        // A new Parser is made for each call, so parse state is never shared between calls. An
        // empty argument gives ().
        return text == null ? null : Parse.build(context.getConfiguration(),
                new SAXSource(new Parser(), new InputSource(new StringReader(text.getStringValue()))));
    }
}

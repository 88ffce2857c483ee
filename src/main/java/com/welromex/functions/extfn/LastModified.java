/*
 * Reports when a file or web resource last changed, as an xs:dateTime. A plain name is read from
 * the file system; a URI with a scheme is read through its URL connection.
 */
package com.welromex.functions.extfn;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceType;

/**
 * last-modified($source): when the resource was last changed, as an xs:dateTime in UTC; $source is a URI (or a
 * file name), or a node, whose document's URI is taken. () when there is no URI or the resource gives no date.
 */
public class LastModified extends VendorFunction {

    public LastModified() {
        super("last-modified", 1, SequenceType.OPTIONAL_DATE_TIME, SequenceType.OPTIONAL_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item source = arguments[0].iterate().next();
        // A node maps to the base URI of its tree's root, so any node inside a parsed document
        // gives that document's time.
        String uri = source instanceof NodeInfo ? ((NodeInfo) source).getRoot().getBaseURI()
                : source == null ? null : source.getStringValue();
        // An empty argument, or a tree with no base URI, gives ().
        if (uri == null) {
            return null;
        }
        try {
            URI u = new URI(uri);
            // File.lastModified and URLConnection.getLastModified both return 0 when the time is
            // unknown. When there is a scheme, a connection is opened to read the date.
            long millis = u.getScheme() == null ? new File(uri).lastModified()
                    : u.toURL().openConnection().getLastModified();
            // A zero therefore becomes () rather than the epoch instant itself. Other values are
            // milliseconds since the epoch, so 86400000 is one day after it.
            return millis == 0 ? null : DateTimeValue.fromJavaInstant(Instant.ofEpochMilli(millis));
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            // A malformed URI, an unusable scheme or a failed connection are all reported as
            // FODC0002.
            throw new XPathException("Cannot read the date of " + uri + ": " + e.getMessage(), "FODC0002");
        }
    }
}

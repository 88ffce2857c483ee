/*
 * Turns a node into text under output properties the caller chooses, in two passes. Saxon's
 * serializer first writes the node as plain XML. A JAXP identity transformer then reads that XML
 * back and writes it with the requested properties. The properties come either from the attributes
 * of a format element or from a string taken as the output method.
 */
package com.welromex.functions.extfn;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * serialize($node, $format): the node written as text with the output properties of $format: an element whose
 * attributes are the properties (as on xsl:output: method, indent, omit-xml-declaration, encoding, ...), or a
 * string that names the method
 */
public class Serialize extends VendorFunction {

    public Serialize() {
        super("serialize", 2, SequenceType.SINGLE_STRING, SequenceType.OPTIONAL_ITEM, SequenceType.SINGLE_ITEM);
    }

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item node = arguments[0].iterate().next();
        // An empty node argument gives a zero-length string, not ().
        if (node == null) {
            return StringValue.EMPTY_STRING;
        }
        Item format = arguments[1].iterate().next();
        Properties props = new Properties();
        if (format instanceof NodeInfo) {
            AxisIterator atts = ((NodeInfo) format).iterateAxis(AxisInfo.ATTRIBUTE);
            for (NodeInfo att; (att = atts.next()) != null; ) {
                // Each attribute's local name is the property key, so <f method="xml"
                // indent="yes"/> sets method=xml and indent=yes. Any namespace on the attribute is
                // ignored.
                props.setProperty(att.getLocalPart(), att.getStringValue());
            }
        } else {
            // A format that is not a node, such as the string "html", sets only the method.
            props.setProperty("method", format.getStringValue());
        }
        try {
            // newTransformer() with no stylesheet copies its input unchanged, so only the output
            // properties shape the text.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // An unrecognized property name makes setOutputProperties throw
            // IllegalArgumentException, which is reported below as SEPM0016.
            t.setOutputProperties(props);
            StringWriter out = new StringWriter();
            // The node is first written out as XML text, then parsed back in as the transform's
            // input.
            t.transform(new StreamSource(new StringReader(toXml(context.getConfiguration(), (NodeInfo) node))),
                    new StreamResult(out));
            return new StringValue(out.toString());
        } catch (TransformerException | IllegalArgumentException e) {
            throw new XPathException("Cannot serialize: " + e.getMessage(), "SEPM0016");
        }
    }

    /** The node as plain XML text. */
    static String toXml(Configuration config, NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        // Empty Properties give the serializer's default XML output.
        Receiver out = config.getSerializerFactory().getReceiver(new StreamResult(sw), config.makePipelineConfiguration(), new Properties());
        node.copy(out, 6, ExplicitLocation.UNKNOWN_LOCATION);
        // Closing the receiver ends the output, so the writer holds the complete text before it is
        // read.
        out.close();
        return sw.toString();
    }
}

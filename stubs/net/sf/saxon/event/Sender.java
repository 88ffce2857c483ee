// Stand-in for the host engine's class net.sf.saxon.event.Sender: sends a source to a receiver as events. XML text is
// parsed by the JDK's SAX parser; a node copies itself out. With schema validation asked for in the options, the
// configuration's document validator is put in front of the receiver. The options become those of the receiver's
// pipeline.
package net.sf.saxon.event;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class Sender {

    public static void send(Source source, Receiver receiver, ParseOptions options) throws XPathException {
        // Only the schema validation mode, XML reader and entity resolver are taken from the
        // options; the host engine's sender also applies options such as whitespace stripping, DTD
        // validation and XInclude.
        int validation = options.getSchemaValidationMode();
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        if (pipe != null) {
            pipe.setParseOptions(options);
        }
        if (validation == 1 || validation == 2) {
            Configuration config = pipe.getConfiguration();
            receiver = config.getDocumentValidator(receiver, source.getSystemId(), options, ExplicitLocation.UNKNOWN_LOCATION);
        }
        if (source instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) source;
            boolean document = node.getNodeKind() == Type.DOCUMENT;
            if (document) {
                receiver.open();
            }
            node.copy(receiver, 7, ExplicitLocation.UNKNOWN_LOCATION);
            if (document) {
                receiver.close();
            }
            return;
        }
        XMLReader parser = options.getXMLReader();
        InputSource input;
        if (source instanceof SAXSource) {
            input = ((SAXSource) source).getInputSource();
            if (((SAXSource) source).getXMLReader() != null) {
                parser = ((SAXSource) source).getXMLReader();
            }
        } else if (source instanceof StreamSource) {
            StreamSource ss = (StreamSource) source;
            input = new InputSource(ss.getSystemId());
            input.setByteStream(ss.getInputStream());
            input.setCharacterStream(ss.getReader());
        } else if (!(source instanceof DOMSource) && source.getSystemId() != null) {
            input = new InputSource(source.getSystemId());
        } else {
            // A DOMSource is refused here, where the host engine sends a DOM tree through its own
            // DOM walker.
            throw new XPathException("The stand-in cannot read a source of class " + source.getClass().getName());
        }
        try {
            if (parser == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newSAXParser().getXMLReader();
            }
            Bridge bridge = new Bridge(receiver, receiver.getPipelineConfiguration());
            parser.setContentHandler(bridge);
            parser.setErrorHandler(bridge);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", bridge);
            if (options.getEntityResolver() != null) {
                parser.setEntityResolver(options.getEntityResolver());
            }
            parser.parse(input);
        } catch (SAXException e) {
            if (e.getException() instanceof XPathException) {
                throw (XPathException) e.getException();
            }
            throw new XPathException(e);
        } catch (IOException | ParserConfigurationException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Turns SAX events into receiver events; text is gathered so that each text node arrives whole. Parse errors
     * are reported to the pipeline's error listener, then thrown.
     */
    private static class Bridge extends DefaultHandler2 {

        private final Receiver out;
        private final PipelineConfiguration pipe;
        private final NamePool pool;
        private final StringBuilder text = new StringBuilder();
        private final java.util.List<NamespaceBinding> pendingNamespaces = new java.util.ArrayList<NamespaceBinding>();
        private Locator locator;

        Bridge(Receiver out, PipelineConfiguration pipe) {
            this.out = out;
            this.pipe = pipe;
            this.pool = pipe == null ? new NamePool() : pipe.getConfiguration().getNamePool();
        }

        private ExplicitLocation here() {
            return locator == null ? ExplicitLocation.UNKNOWN_LOCATION
                    : new ExplicitLocation(locator.getSystemId(), locator.getLineNumber(), locator.getColumnNumber());
        }

        private FingerprintedQName name(String uri, String localName, String qName) {
            int colon = qName.indexOf(':');
            String prefix = colon < 0 ? "" : qName.substring(0, colon);
            return new FingerprintedQName(prefix, uri, localName, pool.allocate(prefix, uri, localName) & NamePool.FP_MASK);
        }

        private interface Step {
            void run() throws XPathException;
        }

        /** Runs receiver calls, passing a receiver's exception through the parser wrapped in a SAXException. */
        private static void send(Step step) throws SAXException {
            try {
                step.run();
            } catch (XPathException e) {
                throw new SAXException(e);
            }
        }

        private void flush() throws SAXException {
            if (text.length() > 0) {
                String chars = text.toString();
                text.setLength(0);
                send(() -> out.characters(chars, here(), 0));
            }
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startDocument() throws SAXException {
            send(() -> {
                out.open();
                out.startDocument(0);
            });
        }

        public void endDocument() throws SAXException {
            send(() -> {
                out.endDocument();
                out.close();
            });
        }

        public void startPrefixMapping(String prefix, String uri) {
            pendingNamespaces.add(new NamespaceBinding(prefix, uri));
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            flush();
            send(() -> {
                ExplicitLocation loc = here();
                out.startElement(name(uri, localName, qName), Untyped.getInstance(), loc, 0);
                for (NamespaceBinding ns : pendingNamespaces) {
                    out.namespace(ns, 0);
                }
                pendingNamespaces.clear();
                for (int i = 0; i < atts.getLength(); i++) {
                    if (!atts.getQName(i).startsWith("xmlns")) {
                        // Every attribute is typed untypedAtomic here, even one that a DTD
                        // declares as an ID; the host engine's content handler marks such
                        // attributes as IDs.
                        out.attribute(name(atts.getURI(i), atts.getLocalName(i), atts.getQName(i)),
                                BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), loc, 0);
                    }
                }
                out.startContent();
            });
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            flush();
            send(out::endElement);
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            flush();
            send(() -> out.processingInstruction(target, data == null ? "" : data, here(), 0));
        }

        /**
         * Comments inside a DTD are passed on too, since the start and end of the DTD are not
         * tracked; the host engine's content handler ignores them.
         */
        public void comment(char[] ch, int start, int length) throws SAXException {
            flush();
            String content = new String(ch, start, length);
            send(() -> out.comment(content, here(), 0));
        }

        /**
         * Parser warnings are dropped here, while the host engine passes them to the error
         * listener.
         */
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
            fatalError(e);
        }

        public void fatalError(SAXParseException e) throws SAXException {
            if (pipe != null) {
                XPathException err = new XPathException(e.getMessage());
                err.setLocator(new ExplicitLocation(e.getSystemId(), e.getLineNumber(), e.getColumnNumber()));
                try {
                    pipe.getErrorListener().fatalError(err);
                } catch (UncheckedXPathException ignored) {
                    // the parse error is thrown below in any case
                }
            }
            throw e;
        }
    }
}

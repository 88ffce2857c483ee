// Stand-in for the host engine's class net.sf.saxon.lib.SerializerFactory: its receiver writes plain XML text.
package net.sf.saxon.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class SerializerFactory {

    /**
     * The output properties are ignored: this stub always writes UTF-8 XML with no declaration and
     * no indentation, whereas Saxon's factory builds the serializer that the method, encoding,
     * indent and other properties ask for.
     */
    public SequenceReceiver getReceiver(Result result, PipelineConfiguration pipe, Properties props) throws XPathException {
        StreamResult sr = (StreamResult) result;
        try {
            if (sr.getWriter() != null) {
                return new TreeReceiver(new XmlWriter(sr.getWriter(), false, pipe));
            }
            OutputStream os = sr.getOutputStream();
            boolean own = os == null;
            if (own) {
                String id = sr.getSystemId();
                os = new FileOutputStream(id.startsWith("file:") ? new File(URI.create(id)) : new File(id));
            }
            return new TreeReceiver(new XmlWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), own, pipe));
        } catch (IOException e) {
            throw new XPathException(e.getMessage());
        }
    }

    private static class XmlWriter implements Receiver {

        private final Writer out;
        private final boolean closeAtEnd;
        private final Deque<String> openElements = new ArrayDeque<String>();
        private final Deque<Map<String, String>> scopes = new ArrayDeque<Map<String, String>>();
        private NodeName pendingElement;

        private final PipelineConfiguration pipe;

        XmlWriter(Writer out, boolean closeAtEnd, PipelineConfiguration pipe) {
            this.out = out;
            this.closeAtEnd = closeAtEnd;
            this.pipe = pipe;
            scopes.push(new HashMap<String, String>());
        }

        private void write(String s) throws XPathException {
            try {
                out.write(s);
            } catch (IOException e) {
                throw new XPathException(e.getMessage());
            }
        }

        private static String escape(CharSequence s, boolean inAttribute) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
                    case '\n': sb.append(inAttribute ? "&#xA;" : "\n"); break;
                    case '\t': sb.append(inAttribute ? "&#x9;" : "\t"); break;
                    case '\r': sb.append("&#xD;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /** Declares the prefix in the current scope unless it is bound to the same URI already. */
        private void declare(String prefix, String uri) throws XPathException {
            if (prefix.equals("xml") || uri.equals(lookup(prefix))) {
                return;
            }
            scopes.peek().put(prefix, uri);
            write(prefix.isEmpty() ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
            write(escape(uri, true) + "\"");
        }

        private String lookup(String prefix) {
            for (Map<String, String> scope : scopes) {
                if (scope.containsKey(prefix)) {
                    return scope.get(prefix);
                }
            }
            return "";
        }

        private void closeStartTag() throws XPathException {
            if (pendingElement != null) {
                declare(pendingElement.getPrefix(), pendingElement.getURI());
                write(">");
                pendingElement = null;
            }
        }

        public PipelineConfiguration getPipelineConfiguration() {
            return pipe;
        }

        public void open() {
        }

        public void startDocument(int properties) {
        }

        public void endDocument() {
        }

        public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
            closeStartTag();
            write("<" + elemName.getDisplayName());
            openElements.push(elemName.getDisplayName());
            scopes.push(new HashMap<String, String>());
            pendingElement = elemName;
        }

        public void namespace(NamespaceBinding binding, int properties) throws XPathException {
            declare(binding.getPrefix(), binding.getURI());
        }

        public void attribute(NodeName attName, SimpleType type, CharSequence value, Location location, int properties)
                throws XPathException {
            if (!attName.getPrefix().isEmpty()) {
                declare(attName.getPrefix(), attName.getURI());
            }
            write(" " + attName.getDisplayName() + "=\"" + escape(value, true) + "\"");
        }

        public void endElement() throws XPathException {
            if (pendingElement != null) {
                declare(pendingElement.getPrefix(), pendingElement.getURI());
                write("/>");
                pendingElement = null;
                openElements.pop();
            } else {
                write("</" + openElements.pop() + ">");
            }
            scopes.pop();
        }

        public void characters(CharSequence chars, Location location, int properties) throws XPathException {
            closeStartTag();
            write(escape(chars, false));
        }

        public void processingInstruction(String name, CharSequence data, Location location, int properties)
                throws XPathException {
            closeStartTag();
            write("<?" + name + (data.length() == 0 ? "" : " " + data) + "?>");
        }

        public void comment(CharSequence content, Location location, int properties) throws XPathException {
            closeStartTag();
            write("<!--" + content + "-->");
        }

        public void close() throws XPathException {
            try {
                if (closeAtEnd) {
                    out.close();
                } else {
                    out.flush();
                }
            } catch (IOException e) {
                throw new XPathException(e.getMessage());
            }
        }
    }
}

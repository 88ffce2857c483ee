// Stand-in for the host engine's class net.sf.saxon.event.StartTagBuffer: holds a start tag until it is
// complete, then passes it on; meanwhile its attributes can be read and its namespaces resolve prefixes.
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class StartTagBuffer extends ProxyReceiver implements NamespaceResolver {

    protected NodeName elementName;
    protected SchemaType elementType;
    protected Location elementLocation;
    private int elementProperties;
    private AttributeCollection attributes = new AttributeCollection();
    private final List<SimpleType> attributeTypes = new ArrayList<SimpleType>();
    private final List<NamespaceBinding> bindings = new ArrayList<NamespaceBinding>();
    private final List<Integer> bindingCounts = new ArrayList<Integer>();
    private boolean pending;

    public StartTagBuffer(Receiver next) {
        super(next);
    }

    public AttributeCollection getAllAttributes() {
        return attributes;
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        flush();
        elementName = elemName;
        elementType = typeCode;
        elementLocation = location;
        elementProperties = properties;
        attributes = new AttributeCollection();
        attributeTypes.clear();
        bindingCounts.add(0);
        pending = true;
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        bindings.add(namespaceBinding);
        bindingCounts.set(bindingCounts.size() - 1, bindingCounts.get(bindingCounts.size() - 1) + 1);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        attributes.addAttribute(attName, value.toString(), location);
        attributeTypes.add(typeCode);
    }

    public void startContent() throws XPathException {
        flush();
    }

    private void flush() throws XPathException {
        if (!pending) {
            return;
        }
        pending = false;
        nextReceiver.startElement(elementName, elementType, elementLocation, elementProperties);
        int count = bindingCounts.get(bindingCounts.size() - 1);
        for (int i = bindings.size() - count; i < bindings.size(); i++) {
            nextReceiver.namespace(bindings.get(i), 0);
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            // Every attribute goes on with properties 0, because attribute() drops the properties
            // it was given; Saxon's StartTagBuffer keeps them and passes them on.
            nextReceiver.attribute(attributes.getNodeName(i), attributeTypes.get(i), attributes.getValue(i),
                    attributes.getLocation(i), 0);
        }
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        flush();
        nextReceiver.endElement();
        int count = bindingCounts.remove(bindingCounts.size() - 1);
        for (int i = 0; i < count; i++) {
            bindings.remove(bindings.size() - 1);
        }
    }

    public void characters(CharSequence chars, Location location, int properties) throws XPathException {
        flush();
        nextReceiver.characters(chars, location, properties);
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        flush();
        nextReceiver.processingInstruction(name, data, location, properties);
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        flush();
        nextReceiver.comment(content, location, properties);
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        if (prefix.isEmpty() && !useDefault) {
            return "";
        }
        for (int i = bindings.size() - 1; i >= 0; i--) {
            if (bindings.get(i).getPrefix().equals(prefix)) {
                return bindings.get(i).getURI();
            }
        }
        return prefix.isEmpty() ? "" : null;
    }
}

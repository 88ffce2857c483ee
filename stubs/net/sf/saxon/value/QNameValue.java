// Stand-in for the host engine's class net.sf.saxon.value.QNameValue.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class QNameValue extends AtomicValue {

    private final String prefix;
    private final String uri;
    private final String localName;

    public QNameValue(String prefix, String uri, String localName) {
        this.prefix = prefix;
        this.uri = uri;
        this.localName = localName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    public String getStringValue() {
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.QNAME;
    }
}

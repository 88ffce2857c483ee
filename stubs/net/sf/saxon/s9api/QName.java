// Stand-in for the host engine's class net.sf.saxon.s9api.QName: wraps a structured name.
package net.sf.saxon.s9api;

import net.sf.saxon.om.StructuredQName;

public class QName {

    private final StructuredQName name;

    public QName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getStructuredQName() {
        return name;
    }

    public String getPrefix() {
        return name.getPrefix();
    }

    public String getNamespaceURI() {
        return name.getURI();
    }

    public String getLocalName() {
        return name.getLocalPart();
    }

    public String getClarkName() {
        return name.getClarkName();
    }
}

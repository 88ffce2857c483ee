// Stand-in for the host engine's class net.sf.saxon.om.NoNamespaceName.
package net.sf.saxon.om;

public class NoNamespaceName implements NodeName {

    private final String localName;

    public NoNamespaceName(String localName) {
        this.localName = localName;
    }

    public String getPrefix() {
        return "";
    }

    public String getURI() {
        return "";
    }

    public String getLocalPart() {
        return localName;
    }

    public String getDisplayName() {
        return localName;
    }
}

// Stand-in for the host engine's class net.sf.saxon.om.StructuredQName.
package net.sf.saxon.om;

public class StructuredQName {

    private final String prefix;
    private final String uri;
    private final String localName;

    public StructuredQName(String prefix, String uri, String localName) {
        this.prefix = prefix == null ? "" : prefix;
        this.uri = uri == null ? "" : uri;
        this.localName = localName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }

    public String getLocalPart() {
        return localName;
    }

    public String getDisplayName() {
        return prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    public boolean equals(Object other) {
        return other instanceof StructuredQName && ((StructuredQName) other).localName.equals(localName)
                && ((StructuredQName) other).uri.equals(uri);
    }

    public int hashCode() {
        return uri.hashCode() * 31 + localName.hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}

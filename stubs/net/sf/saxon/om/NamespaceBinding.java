// Stand-in for the host engine's class net.sf.saxon.om.NamespaceBinding.
package net.sf.saxon.om;

public class NamespaceBinding {

    private final String prefix;
    private final String uri;

    public NamespaceBinding(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getURI() {
        return uri;
    }
}

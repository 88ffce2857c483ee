// Stand-in for the host engine's class net.sf.saxon.om.InscopeNamespaceResolver.
package net.sf.saxon.om;

public class InscopeNamespaceResolver implements NamespaceResolver {

    private final NodeInfo node;

    public InscopeNamespaceResolver(NodeInfo node) {
        this.node = node;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        // An empty prefix with useDefault false still finds a declared default namespace here,
        // whereas the host resolver returns "" for it at once.
        for (NodeInfo n = node; n != null; n = n.getParent()) {
            for (NamespaceBinding ns : n.getDeclaredNamespaces(null)) {
                if (ns.getPrefix().equals(prefix)) {
                    return ns.getURI();
                }
            }
        }
        return prefix.isEmpty() && useDefault ? "" : null;
    }
}

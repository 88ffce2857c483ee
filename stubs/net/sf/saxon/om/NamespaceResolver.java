// Stand-in for the host engine's interface net.sf.saxon.om.NamespaceResolver.
package net.sf.saxon.om;

public interface NamespaceResolver {

    /** The URI bound to the prefix, or null; "" for the default namespace when useDefault and none is bound. */
    String getURIForPrefix(String prefix, boolean useDefault);
}

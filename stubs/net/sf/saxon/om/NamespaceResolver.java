// Stand-in for the host engine's interface net.sf.saxon.om.NamespaceResolver.
package net.sf.saxon.om;

public interface NamespaceResolver {

    /** The URI bound to the prefix, "" for an unprefixed name without useDefault, or null if unbound. */
    String getURIForPrefix(String prefix, boolean useDefault);
}

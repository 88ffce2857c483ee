// Stand-in for the host engine's interface net.sf.saxon.om.NodeName.
package net.sf.saxon.om;

public interface NodeName {

    String getPrefix();

    String getURI();

    String getLocalPart();

    String getDisplayName();

    /** True if the name carries a name-pool fingerprint. */
    default boolean hasFingerprint() {
        return false;
    }

    /** The name-pool fingerprint, or -1. */
    default int getFingerprint() {
        return -1;
    }

    default boolean hasURI(String uri) {
        return getURI().equals(uri);
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getURI(), getLocalPart());
    }
}

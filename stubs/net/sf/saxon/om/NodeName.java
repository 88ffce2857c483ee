// Stand-in for the host engine's interface net.sf.saxon.om.NodeName.
package net.sf.saxon.om;

public interface NodeName {

    String getPrefix();

    String getURI();

    String getLocalPart();

    String getDisplayName();

    default boolean hasURI(String uri) {
        return getURI().equals(uri);
    }

    default StructuredQName getStructuredQName() {
        return new StructuredQName(getPrefix(), getURI(), getLocalPart());
    }
}

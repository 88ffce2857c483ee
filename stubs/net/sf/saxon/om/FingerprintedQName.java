// Stand-in for the host engine's class net.sf.saxon.om.FingerprintedQName.
package net.sf.saxon.om;

public class FingerprintedQName implements NodeName {

    private final StructuredQName qName;
    private final int fingerprint;

    public FingerprintedQName(String prefix, String uri, String localName) {
        this(prefix, uri, localName, -1);
    }

    public FingerprintedQName(String prefix, String uri, String localName, int fingerprint) {
        this.qName = new StructuredQName(prefix, uri, localName);
        this.fingerprint = fingerprint;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public boolean hasFingerprint() {
        return fingerprint != -1;
    }

    public String getPrefix() {
        return qName.getPrefix();
    }

    public String getURI() {
        return qName.getURI();
    }

    public String getLocalPart() {
        return qName.getLocalPart();
    }

    public String getDisplayName() {
        return qName.getDisplayName();
    }

    /** Names are equal when their namespace URI and local part are. */
    public boolean equals(Object other) {
        return other instanceof NodeName && ((NodeName) other).getLocalPart().equals(getLocalPart())
                && ((NodeName) other).getURI().equals(getURI());
    }

    public int hashCode() {
        return qName.hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}

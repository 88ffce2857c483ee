// Stand-in for the host engine's class net.sf.saxon.om.FingerprintedQName.
package net.sf.saxon.om;

public class FingerprintedQName extends StructuredQName implements NodeName {

    public FingerprintedQName(String prefix, String uri, String localName) {
        super(prefix, uri, localName);
    }

    public FingerprintedQName(String prefix, String uri, String localName, int fingerprint) {
        super(prefix, uri, localName);
    }
}

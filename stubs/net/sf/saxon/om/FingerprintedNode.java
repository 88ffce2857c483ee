// Stand-in for the host engine's interface net.sf.saxon.om.FingerprintedNode: a node whose name has a fingerprint in
// the configuration's name pool.
package net.sf.saxon.om;

public interface FingerprintedNode extends NodeInfo {

    int getFingerprint();
}

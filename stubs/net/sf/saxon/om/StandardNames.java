// Stand-in for the host engine's class net.sf.saxon.om.StandardNames.
package net.sf.saxon.om;

public class StandardNames {

    /** The standard fingerprint (below 1024) of the name, or -1 if it has none. */
    public static int getFingerprint(String uri, String localName) {
        return NamePool.getStandardFingerprint(uri, localName);
    }
}

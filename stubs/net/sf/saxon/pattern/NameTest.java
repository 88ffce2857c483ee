// Stand-in for the host engine's class net.sf.saxon.pattern.NameTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public class NameTest extends NodeTest {

    private final int nodeKind;
    private final String uri;
    private final String localName;
    private final int fingerprint;

    public NameTest(int nodeKind, String uri, String localName, NamePool pool) {
        this.nodeKind = nodeKind;
        this.uri = uri;
        this.localName = localName;
        // A null pool is accepted here and leaves the fingerprint at -1; Saxon's constructor
        // always allocates one from the pool.
        fingerprint = pool == null ? -1 : pool.allocate("", uri, localName) & NamePool.FP_MASK;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public int getPrimitiveType() {
        return nodeKind;
    }

    public StructuredQName getMatchingNodeName() {
        return new StructuredQName("", uri, localName);
    }

    public String toString() {
        return (nodeKind == Type.ATTRIBUTE ? "@" : "") + (uri.isEmpty() ? "" : "Q{" + uri + "}") + localName;
    }

    public boolean equals(Object other) {
        return other instanceof NameTest && ((NameTest) other).nodeKind == nodeKind
                && ((NameTest) other).localName.equals(localName) && ((NameTest) other).uri.equals(uri);
    }

    public int hashCode() {
        return localName.hashCode() ^ nodeKind;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == this.nodeKind && name.getLocalPart().equals(localName) && name.getURI().equals(uri);
    }
}

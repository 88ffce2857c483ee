// Stand-in for the host engine's class net.sf.saxon.pattern.NameTest.
package net.sf.saxon.pattern;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.SchemaType;

public class NameTest extends NodeTest {

    private final int nodeKind;
    private final String uri;
    private final String localName;

    public NameTest(int nodeKind, String uri, String localName, NamePool pool) {
        this.nodeKind = nodeKind;
        this.uri = uri;
        this.localName = localName;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return nodeKind == this.nodeKind && name.getLocalPart().equals(localName) && name.getURI().equals(uri);
    }
}

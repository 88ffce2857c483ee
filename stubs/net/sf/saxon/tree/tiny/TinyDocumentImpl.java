// Stand-in for the host engine's class net.sf.saxon.tree.tiny.TinyDocumentImpl: a document node of the one small in-memory tree.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.Type;

public class TinyDocumentImpl extends NodeImpl {

    public TinyDocumentImpl() {
        super(Type.DOCUMENT, null, null);
    }
}

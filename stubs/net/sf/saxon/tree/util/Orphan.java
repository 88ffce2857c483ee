// Stand-in for the host engine's class net.sf.saxon.tree.util.Orphan: a node without a parent.
package net.sf.saxon.tree.util;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;

public class Orphan extends NodeImpl {

    public Orphan(Configuration config) {
        super(Type.TEXT, null, "");
    }

    public void setNodeKind(short kind) {
        this.kind = kind;
    }

    public void setNodeName(NodeName name) {
        this.name = name;
    }

    public void setStringValue(CharSequence value) {
        this.value = value.toString();
    }

    public void setTypeAnnotation(SchemaType type) {
        this.type = type;
    }
}

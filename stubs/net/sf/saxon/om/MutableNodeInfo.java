// Stand-in for the host engine's interface net.sf.saxon.om.MutableNodeInfo.
package net.sf.saxon.om;

import net.sf.saxon.event.Builder;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public interface MutableNodeInfo extends NodeInfo {

    void setTypeAnnotation(SchemaType type);

    void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit);

    void insertSiblings(NodeInfo[] source, boolean before, boolean inherit);

    void removeAttribute(NodeInfo attribute);

    void addAttribute(NodeName nameCode, SimpleType attType, CharSequence value, int properties);

    void addNamespace(NamespaceBinding binding);

    void delete();

    void replace(NodeInfo[] replacement, boolean inherit);

    void replaceStringValue(CharSequence stringValue);

    void rename(NodeName newName);

    Builder newBuilder();
}

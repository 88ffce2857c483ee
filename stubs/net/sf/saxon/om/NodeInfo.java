// Stand-in for the host engine's interface net.sf.saxon.om.NodeInfo.
package net.sf.saxon.om;

import javax.xml.transform.Source;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaType;

public interface NodeInfo extends Item, Source {

    int getNodeKind();

    default boolean isSameNodeInfo(NodeInfo other) {
        // Compares by object identity here, so two objects for one node count as different,
        // whereas host trees compare node identity.
        return this == other;
    }

    NodeInfo getParent();

    NodeInfo getRoot();

    TreeInfo getTreeInfo();

    String getLocalPart();

    String getURI();

    String getPrefix();

    SchemaType getSchemaType();

    boolean isId();

    boolean isIdref();

    /** The namespaces declared on this element (not those inherited). */
    NamespaceBinding[] getDeclaredNamespaces(NamespaceBinding[] buffer);

    AxisIterator iterateAxis(byte axisNumber);

    default boolean hasChildNodes() {
        return iterateAxis(AxisInfo.CHILD).next() != null;
    }

    String getDisplayName();

    /** The value of the attribute with this namespace URI and local name, or null. */
    default String getAttributeValue(String uri, String localName) {
        AxisIterator atts = iterateAxis(AxisInfo.ATTRIBUTE);
        for (NodeInfo att; (att = atts.next()) != null; ) {
            if (att.getURI().equals(uri) && att.getLocalPart().equals(localName)) {
                return att.getStringValue();
            }
        }
        return null;
    }

    int getLineNumber();

    String getBaseURI();

    /** The nodes on the axis (child or attribute) that pass the test, in document order. */
    AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest);

    /** Copy the node out as events; option bits: 1 local namespaces, 2 all namespaces, 4 type annotations. */
    void copy(Receiver out, int copyOptions, Location locationId) throws XPathException;
}

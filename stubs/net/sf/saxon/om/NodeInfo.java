// Stand-in for the host engine's interface net.sf.saxon.om.NodeInfo.
package net.sf.saxon.om;

import javax.xml.transform.Source;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

public interface NodeInfo extends Item, Source {

    int getNodeKind();

    NodeInfo getParent();

    String getStringValue();

    TreeInfo getTreeInfo();

    /** The namespace URI of the node's name, "" if it has none. */
    String getURI();

    String getLocalPart();

    String getDisplayName();

    int getLineNumber();

    String getBaseURI();

    /** The nodes on the axis (child or attribute) that pass the test, in document order. */
    AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest);

    /** Copy the node out as events; option bits: 1 local namespaces, 2 all namespaces, 4 type annotations. */
    void copy(Receiver out, int copyOptions, Location locationId) throws XPathException;
}

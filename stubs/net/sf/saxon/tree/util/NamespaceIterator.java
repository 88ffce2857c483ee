// Stand-in for the host engine's class net.sf.saxon.tree.util.NamespaceIterator: the in-scope namespaces of an element.
package net.sf.saxon.tree.util;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;

public class NamespaceIterator {

    /** Send the element's namespace nodes to the receiver as namespace events. */
    public static void sendNamespaces(NodeInfo element, Receiver receiver) throws XPathException {
        AxisIterator iter = element.iterateAxis(AxisInfo.NAMESPACE);
        for (NodeInfo ns; (ns = iter.next()) != null; ) {
            receiver.namespace(new NamespaceBinding(ns.getLocalPart(), ns.getStringValue()), 0);
        }
    }
}

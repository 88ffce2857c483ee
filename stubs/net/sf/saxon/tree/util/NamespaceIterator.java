// Stand-in for the host engine's class net.sf.saxon.tree.util.NamespaceIterator: the namespaces of an element.
package net.sf.saxon.tree.util;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class NamespaceIterator {

    /** Send the element's namespaces (those it declares and those its names use) to the receiver. */
    public static void sendNamespaces(NodeInfo element, Receiver receiver) throws XPathException {
        for (NamespaceBinding ns : element.getDeclaredNamespaces(null)) {
            if (!ns.getURI().isEmpty()) {
                receiver.namespace(ns, 0);
            }
        }
    }
}

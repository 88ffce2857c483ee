// Stand-in for the host engine's class net.sf.saxon.tree.linked.ElementImpl: an element node of the one small
// in-memory tree that a node factory can subclass.
package net.sf.saxon.tree.linked;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.type.Type;

public class ElementImpl extends NodeImpl implements NamespaceResolver {

    public ElementImpl() {
        super(Type.ELEMENT, null, null);
    }

    /** Gives the element its name and, if known, its line number. */
    public void initialise(NodeName elemName, Location location) {
        setNodeName(elemName);
        if (location != null) {
            setLineNumber(location.getLineNumber());
        }
    }
}

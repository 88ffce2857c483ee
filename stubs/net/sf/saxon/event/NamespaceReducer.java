// Stand-in for the host engine's class net.sf.saxon.event.NamespaceReducer: drops namespace declarations that are
// already in scope with the same URI, and passes every other event on.
package net.sf.saxon.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

public class NamespaceReducer extends ProxyReceiver {

    private final Deque<Map<String, String>> scopes = new ArrayDeque<Map<String, String>>();

    public NamespaceReducer(Receiver next) {
        super(next);
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Unlike the host engine's reducer, this one adds no declaration for the namespace of the
        // element's own name or of its attributes; it only keeps or drops the namespace events
        // that arrive.
        scopes.push(new HashMap<String, String>());
        super.startElement(elemName, typeCode, location, properties);
    }

    public void namespace(NamespaceBinding binding, int properties) throws XPathException {
        for (Map<String, String> scope : scopes) {
            if (scope.containsKey(binding.getPrefix())) {
                if (scope.get(binding.getPrefix()).equals(binding.getURI())) {
                    return;
                }
                break;
            }
        }
        scopes.peek().put(binding.getPrefix(), binding.getURI());
        super.namespace(binding, properties);
    }

    public void endElement() throws XPathException {
        scopes.pop();
        super.endElement();
    }
}

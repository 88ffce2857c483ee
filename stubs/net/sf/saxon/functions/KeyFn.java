// Stand-in for the host engine's class net.sf.saxon.functions.KeyFn: key(name, values, top), the nodes of top's
// document whose use value equals one of the values, in document order, within the subtree of top.
package net.sf.saxon.functions;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.LocalOrderComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class KeyFn extends SystemFunction {

    private final KeyManager keyManager;

    public KeyFn(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    /** The stand-in fixes no key at compile time: the name is resolved when the call is evaluated. */
    public KeyDefinitionSet getStaticKeySet() {
        // Always null here; Saxon's KeyFn returns the key set when the key name is known at
        // compile time.
        return null;
    }

    /** The stand-in's calls are the user's key() calls, never internal ones. */
    public boolean getInternal() {
        // Always false; Saxon's KeyFn keeps a flag for key() calls that the compiler itself
        // generates.
        return false;
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo origin = (NodeInfo) arguments[2].iterate().next();
        if (origin.getRoot().getNodeKind() != Type.DOCUMENT) {
            throw new XPathException("In the key() function, the node supplied in the third argument "
                    + "(or the context node if absent) must be in a tree whose root is a document node", "XTDE1270");
        }
        String givenName = arguments[0].iterate().next().getStringValue();
        StructuredQName name;
        try {
            name = StructuredQName.fromLexicalQName(givenName, false, true, getRetainedStaticContext());
        } catch (XPathException e) {
            throw new XPathException("Invalid key name: " + e.getMessage(), "XTDE1260");
        }
        KeyDefinitionSet keySet = keyManager.getKeyDefinitionSet(name);
        if (keySet == null) {
            throw new XPathException("Key '" + givenName + "' has not been defined", "XTDE1260");
        }
        // Each value is cast to an atomic value as it stands, without the atomization Saxon
        // applies, so a node among the values fails.
        DocumentOrderIterator found = new DocumentOrderIterator(new MappingIterator(arguments[1].iterate(),
                value -> keyManager.selectByKey(keySet, origin.getTreeInfo(), (AtomicValue) value, context)),
                LocalOrderComparer.getInstance());
        return new SequenceExtent(new ItemMappingIterator(found, new SubtreeFilter(origin)));
    }

    /** Keeps the nodes that are the origin or its descendants. */
    public static class SubtreeFilter implements ItemMappingFunction {

        private final NodeInfo origin;

        public SubtreeFilter(NodeInfo origin) {
            this.origin = origin;
        }

        public Item mapItem(Item item) {
            for (NodeInfo node = (NodeInfo) item; node != null; node = node.getParent()) {
                if (node.equals(origin)) {
                    return item;
                }
            }
            return null;
        }
    }
}

// Stand-in for the host engine's class net.sf.saxon.type.UType: a set of item kinds, as bits 1 << kind.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class UType {

    public static final UType ATTRIBUTE = new UType(1 << Type.ATTRIBUTE);

    private static final int FUNCTION = 20;
    private static final int ATOMIC = 21;

    private final int bits;

    private UType(int bits) {
        this.bits = bits;
    }

    /** The kind of the item: the kind of node, a function item or an atomic value. */
    public static UType getUType(Item item) {
        return new UType(1 << (item instanceof NodeInfo ? ((NodeInfo) item).getNodeKind() : item instanceof Function ? FUNCTION : ATOMIC));
    }

    public String toString() {
        switch (Integer.numberOfTrailingZeros(bits)) {
            case Type.ELEMENT: return "element()";
            case Type.ATTRIBUTE: return "attribute()";
            case Type.DOCUMENT: return "document-node()";
            case FUNCTION: return "function(*)";
            case ATOMIC: return "xs:anyAtomicType";
            default: return "node()";
        }
    }
}

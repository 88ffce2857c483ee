// Stand-in for the host engine's class net.sf.saxon.type.UType: a set of item kinds, as bits 1 << kind.
package net.sf.saxon.type;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

public class UType {

    public static final UType ATTRIBUTE = new UType(1 << Type.ATTRIBUTE);
    public static final UType DOCUMENT = new UType(1 << Type.DOCUMENT);
    public static final UType PARENT_NODE_KINDS = new UType(1 << Type.DOCUMENT | 1 << Type.ELEMENT);
    public static final UType ANY_NODE = new UType((1 << 14) - 2);
    public static final UType ANY = new UType(-1);

    private static final int FUNCTION = 20;
    private static final int ATOMIC = 21;

    private final int bits;

    private UType(int bits) {
        this.bits = bits;
    }

    /** The kinds of node of this kind number. */
    public static UType fromKind(int kind) {
        return new UType(1 << kind);
    }

    public boolean overlaps(UType other) {
        return (bits & other.bits) != 0;
    }

    public boolean equals(Object other) {
        return other instanceof UType && ((UType) other).bits == bits;
    }

    public int hashCode() {
        return bits;
    }

    /** The kind of the item: the kind of node, a function item or an atomic value. */
    public static UType getUType(Item item) {
        return new UType(1 << (item instanceof NodeInfo ? ((NodeInfo) item).getNodeKind() : item instanceof Function ? FUNCTION : ATOMIC));
    }

    public String toString() {
        // Only the lowest kind is named, so ANY prints node(), unlike Saxon, which names every
        // kind in the set.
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

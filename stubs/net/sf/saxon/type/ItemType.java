// Stand-in for the host engine's interface net.sf.saxon.type.ItemType.
package net.sf.saxon.type;

public interface ItemType {

    /** The kinds of item that the type allows. */
    default UType getUType() {
        return UType.ANY;
    }
}

// Stand-in for the host engine's class net.sf.saxon.type.UType: a set of item kinds, as bits 1 << kind.
package net.sf.saxon.type;

public class UType {

    public static final UType ATTRIBUTE = new UType(1 << Type.ATTRIBUTE);

    private final int bits;

    private UType(int bits) {
        this.bits = bits;
    }
}

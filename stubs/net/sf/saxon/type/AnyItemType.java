// Stand-in for the host engine's class net.sf.saxon.type.AnyItemType.
package net.sf.saxon.type;

public final class AnyItemType implements ItemType {

    private static final AnyItemType INSTANCE = new AnyItemType();

    public static AnyItemType getInstance() {
        return INSTANCE;
    }
}

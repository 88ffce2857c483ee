// Stand-in for the host engine's class net.sf.saxon.type.TypeHierarchy.
package net.sf.saxon.type;

public class TypeHierarchy {

    /** 0 same type, 1 the first subsumes the second, 2 the second subsumes the first, 4 disjoint. */
    public int relationship(ItemType t1, ItemType t2) {
        if (t1 == t2) {
            return 0;
        }
        if (t1 instanceof AnyItemType) {
            return 1;
        }
        return t2 instanceof AnyItemType ? 2 : 4;
    }
}

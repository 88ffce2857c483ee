// Stand-in for the host engine's class net.sf.saxon.value.Cardinality: tests on the cardinality bits of
// StaticProperty.
package net.sf.saxon.value;

import net.sf.saxon.expr.StaticProperty;

public final class Cardinality {

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    /** The cardinality that allows what either allows. */
    public static int union(int c1, int c2) {
        return c1 | c2;
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }
}

// Stand-in for the host engine's interface net.sf.saxon.expr.sort.AtomicComparer.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    CodepointCollator getCollator();

    boolean comparesEqual(AtomicValue a, AtomicValue b);
}

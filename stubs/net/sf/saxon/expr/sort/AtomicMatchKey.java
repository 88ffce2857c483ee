// Stand-in for the host engine's interface net.sf.saxon.expr.sort.AtomicMatchKey: a value used as a map key.
package net.sf.saxon.expr.sort;

import net.sf.saxon.value.AtomicValue;

public interface AtomicMatchKey {

    AtomicValue asAtomic();
}

// Stand-in for the host engine's interface net.sf.saxon.expr.sort.AtomicComparer.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    CodepointCollator getCollator();

    boolean comparesEqual(AtomicValue a, AtomicValue b);

    /** The comparer to use with the dynamic context given; the stand-in's comparers need none. */
    default AtomicComparer provideContext(XPathContext context) {
        return this;
    }

    /** The comparer written as text, for an export; a package loader makes it again from that text. */
    String save();
}

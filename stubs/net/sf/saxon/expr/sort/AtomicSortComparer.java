// Stand-in for the host engine's class net.sf.saxon.expr.sort.AtomicSortComparer: the comparer for a collation and
// an item type; the stand-in knows only the codepoint collation.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;

public class AtomicSortComparer extends CodepointCollatingComparer {

    public static AtomicComparer makeSortComparer(CodepointCollator collator, int itemType, XPathContext context) {
        // Ignores all its arguments; Saxon's chooses by item type.
        return new AtomicSortComparer();
    }
}

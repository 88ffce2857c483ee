// Stand-in for the host engine's interface net.sf.saxon.expr.sort.GroupIterator: the groups of xsl:for-each-group, giving
// current-group() and current-grouping-key().
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Sequence;

public interface GroupIterator {

    Sequence getCurrentGroup();

    AtomicSequence getCurrentGroupingKey();
}

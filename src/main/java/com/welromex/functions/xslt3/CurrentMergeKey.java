/*
 * Implements current-merge-key(): returns the current merge key held by the merge grouping
 * iterator in the dynamic context.
 */
package com.welromex.functions.xslt3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.MergeGroupingIterator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The function current-merge-key(): the merge key of the group that the xsl:merge in progress is processing
 */
public class CurrentMergeKey extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        MergeGroupingIterator merge = context.getCurrentMergeGroupIterator();
        // Outside a merge there is no iterator, and the call fails with XTDE3510.
        if (merge == null) {
            throw new XPathException("There is no current merge key", "XTDE3510");
        }
        return merge.getCurrentMergeKey();
    }
}

/*
 * Implements current-merge-group(): reads the group from the merge grouping iterator held by the
 * context. The group is returned whole, or restricted to one named merge source.
 */
package com.welromex.functions.xslt3;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.MergeGroupingIterator;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The function current-merge-group(): the items of the group that the xsl:merge in progress is processing, all of
 * them or those of the named merge source
 */
public class CurrentMergeGroup extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        MergeGroupingIterator merge = context.getCurrentMergeGroupIterator();
        // No iterator in the context means the call is outside any merge, which gives XTDE3480.
        if (merge == null) {
            throw new XPathException("There is no current merge group", "XTDE3480");
        }
        if (arguments.length == 0) {
            return merge.getCurrentGroup();
        }
        String source = arguments[0].head().getStringValue();
        Sequence group = merge.getCurrentGroup(source);
        // A null for the given name means there is no source of that name, which is the error
        // XTDE3490 rather than an empty group.
        if (group == null) {
            throw new XPathException("There is no merge source named " + source, "XTDE3490");
        }
        return group;
    }
}

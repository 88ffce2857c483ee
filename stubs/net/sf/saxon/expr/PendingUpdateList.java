// Stand-in for the host engine's interface net.sf.saxon.expr.PendingUpdateList.
package net.sf.saxon.expr;

import java.util.Set;

import net.sf.saxon.trans.XPathException;

public interface PendingUpdateList {

    void apply(XPathContext context, int validationMode) throws XPathException;

    /** The root nodes of the trees that the updates change. */
    Set<?> getAffectedTrees();
}

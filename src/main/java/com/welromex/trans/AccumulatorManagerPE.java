/*
 * Keeps, for each document root, which accumulators apply to that document and the values already
 * computed or supplied for them. A request for values first checks applicability, then returns the
 * stored values or builds and stores them. Every public method holds the manager's lock, so the
 * two maps are read and changed by one thread at a time. As a result, an accumulator's values for
 * a document are built at most once unless something replaces them.
 */
package com.welromex.trans;

import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorData;
import com.welromex.xslt3.instruct.IAccumulatorData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * The accumulator values of the documents that a transformation reads, kept per document (by its root node): an
 * accumulator's values for a document are computed when they are first asked for, or added ready made (for a tree
 * copied from a streamed document).
 */
public class AccumulatorManagerPE {

    private final Map<NodeInfo, Map<Accumulator, IAccumulatorData>> accumulatorDataMap =
            new HashMap<NodeInfo, Map<Accumulator, IAccumulatorData>>();
    /**
     * A document with no entry here accepts every accumulator, while an empty set accepts none.
     */
    private final Map<NodeInfo, Set<? extends Accumulator>> applicableAccumulators =
            new HashMap<NodeInfo, Set<? extends Accumulator>>();

    /** Say which accumulators apply to a document (those its use-accumulators names); by default all do. */
    public synchronized void setApplicableAccumulators(TreeInfo tree, Set<? extends Accumulator> accumulators) {
        applicableAccumulators.put(tree.getRootNode(), accumulators);
    }

    public synchronized boolean isApplicable(TreeInfo tree, Accumulator accumulator) {
        Set<? extends Accumulator> set = applicableAccumulators.get(tree.getRootNode());
        return set == null || set.contains(accumulator);
    }

    /**
     * Get the values of an accumulator for a document, computing them on first use
     *
     * @throws XPathException XTDE3362 if the accumulator does not apply to the document
     */
    public synchronized IAccumulatorData getAccumulatorData(TreeInfo tree, Accumulator accumulator, XPathContext context)
            throws XPathException {
        // This is checked on every call, even when values were added ready made, so a document
        // restricted to {A} raises XTDE3362 for B whatever is stored for B.
        if (!isApplicable(tree, accumulator)) {
            throw new XPathException("The accumulator " + accumulator.getAccumulatorName().getDisplayName()
                    + " is not applicable to this document", "XTDE3362");
        }
        Map<Accumulator, IAccumulatorData> map = dataOf(tree);
        IAccumulatorData data = map.get(accumulator);
        // On the first request for this pair, the whole tree is walked now, while the lock is
        // held, and the result is kept for later calls.
        if (data == null) {
            AccumulatorData computed = new AccumulatorData(accumulator);
            computed.buildIndex(tree.getRootNode(), context);
            map.put(accumulator, computed);
            data = computed;
        }
        return data;
    }

    /** Give the values of an accumulator for a document, made elsewhere. */
    public synchronized void addAccumulatorData(TreeInfo tree, Accumulator accumulator, IAccumulatorData data) {
        // Replaces any values already stored for this accumulator, whether they were computed or
        // supplied.
        dataOf(tree).put(accumulator, data);
    }

    /**
     * Creates and stores an empty map the first time a root is seen; its callers already hold the
     * lock.
     */
    private Map<Accumulator, IAccumulatorData> dataOf(TreeInfo tree) {
        return accumulatorDataMap.computeIfAbsent(tree.getRootNode(), root -> new HashMap<Accumulator, IAccumulatorData>());
    }
}

/*
 * Gives one accumulator's value at a node of one tree, whether it was computed by walking the tree
 * or supplied ready made.
 */
package com.welromex.xslt3.instruct;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * The values of one accumulator for the nodes of one tree
 */
public interface IAccumulatorData {

    Accumulator getAccumulator();

    /**
     * The value of the accumulator at a node of the tree
     *
     * @param postDescent false for the value after the node's pre-descent rule (accumulator-before), true for the
     *                    value after its post-descent rule (accumulator-after)
     */
    Sequence getValue(NodeInfo node, boolean postDescent) throws XPathException;
}

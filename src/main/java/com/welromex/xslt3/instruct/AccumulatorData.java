/*
 * Walks a tree once from its root, threading the accumulator value through the nodes in document
 * order. For each node it records the value after its pre-descent rule and the value after its
 * post-descent rule. getValue then answers accumulator-before and accumulator-after lookups from
 * those two maps without evaluating anything.
 */
package com.welromex.xslt3.instruct;

import java.util.IdentityHashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.SequenceExtent;

/**
 * The values of an accumulator for the nodes of an ordinary (not streamed) tree, computed by walking the tree once
 * in document order and kept for each node. Attributes and namespaces are not visited.
 */
public class AccumulatorData implements IAccumulatorData {

    private final Accumulator accumulator;
    /**
     * Keyed by object identity, so a lookup finds a value only with the very node object the walk
     * stored, not with an equal but different object.
     */
    private final Map<NodeInfo, Sequence> preDescentValues = new IdentityHashMap<NodeInfo, Sequence>();
    private final Map<NodeInfo, Sequence> postDescentValues = new IdentityHashMap<NodeInfo, Sequence>();

    public AccumulatorData(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    /**
     * Compute the values for every node of the tree: the initial value, then at each node its pre-descent rule,
     * its children in turn, and its post-descent rule
     *
     * @param root the root of the tree
     */
    public void buildIndex(NodeInfo root, XPathContext context) throws XPathException {
        // The initial value is read in full into a SequenceExtent so that it can be passed on and
        // stored.
        visit(root, new SequenceExtent(accumulator.getInitialValueExpression().iterate(context.newCleanContext())), context);
    }

    /**
     * Returns the value after the node's post-descent rule, and the recursion depth follows the
     * tree depth. For example, with initial value 0 and a pre-descent rule adding 1 at each
     * element: document before is 0, a before is 1, its child b before is 2, b after is 2, a after
     * is 2, and document after is 2.
     */
    private Sequence visit(NodeInfo node, Sequence value, XPathContext context) throws XPathException {
        value = applyRule(node, false, value, context);
        preDescentValues.put(node, value);
        AxisIterator children = node.iterateAxis(AxisInfo.CHILD);
        for (NodeInfo child; (child = children.next()) != null; ) {
            // Each child starts from the value its previous sibling ended with.
            value = visit(child, value, context);
        }
        value = applyRule(node, true, value, context);
        postDescentValues.put(node, value);
        return value;
    }

    private Sequence applyRule(NodeInfo node, boolean postDescent, Sequence value, XPathContext context)
            throws XPathException {
        AccumulatorRule rule = accumulator.getRule(node, postDescent);
        // When no rule matches, the value passes on unchanged.
        if (rule == null) {
            return value;
        }
        // A fresh context is made with the node as context item and $value bound to the current
        // value.
        XPathContextMajor c = context.newCleanContext();
        c.setContextItem(node);
        c.setLocalVariable(rule.getValueVariable(), value);
        return new SequenceExtent(rule.getNewValueExpression().iterate(c));
    }

    public Sequence getValue(NodeInfo node, boolean postDescent) {
        // Returns null for a node the walk never stored, such as an attribute.
        return (postDescent ? postDescentValues : preDescentValues).get(node);
    }
}

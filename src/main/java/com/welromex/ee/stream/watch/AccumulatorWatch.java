/*
 * Tracks an accumulator's value while nodes stream past. open evaluates the initial value; then
 * each parent node has its pre-descent rule applied when it starts and its post-descent rule when
 * it ends, and a leaf item gets both at once. Each matching rule replaces the current value by
 * evaluating its new-value expression, with the old value in slot 0. A node stack pairs each end
 * event with its start node, and a value stack keeps the value as it stood just after the
 * pre-descent rule while that subtree is open. setWatchManager must be called before open, and
 * open before any node event.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.AccumulatorRule;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Watch responsible for executing all rules relating to an accumulator expression and managing the current accumulator value
 */
public class AccumulatorWatch extends PatternWatch {

    private Accumulator accumulator;
    private SimpleMode preDescentMode;
    private SimpleMode postDescentMode;
    /**
     * One entry per open parent node, holding the value just after its pre-descent rule; popped
     * when that node ends.
     */
    private Stack<Sequence> valueStack = new Stack<Sequence>();
    /**
     * Start nodes kept so the end event can match post-descent rules against the node being
     * closed.
     */
    private Stack<FleetingNode> nodeStack = new Stack<FleetingNode>();

    private Sequence currentValue;
    /**
     * False right after a parent node starts; true after an item or an end event.
     */
    private boolean donePostDescent = false;
    private XPathContextMajor context;
    private WatchManager watchManager;

    public AccumulatorWatch(Accumulator accumulator) {
        this.accumulator = accumulator;
        preDescentMode = accumulator.getPreDescentRules();
        postDescentMode = accumulator.getPostDescentRules();
        // Selects every node, so all node events arrive here and the two modes decide which rules
        // apply.
        setSelection(new NodeTestPattern(AnyNodeTest.getInstance()));
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    /**
     * Get the XPath context used for evaluating the accumulator's initial value and matching its rules
     *
     * @return a context with slots for local variables
     */
    public XPathContext getContext() {
        return context;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        // Derived from the watch manager's context, so a missing setWatchManager call fails here.
        context = watchManager.getXPathContext().newCleanContext();
        context.setCurrentComponent(accumulator.getDeclaringComponent());
        SlotManager slotManager = accumulator.getSlotManagerForInitialValueExpression();
        context.setStackFrame(slotManager,
                              new Sequence[slotManager.getNumberOfVariables()]);
        // This iterator is reused for every event; each event moves the context item and position
        // forward.
        context.setCurrentIterator(new ManualIterator());
        currentValue = ExpressionTool.eagerEvaluate(accumulator.getInitialValueExpression(), getContext());
    }

    public void setWatchManager(WatchManager watchManager) {
        this.watchManager = watchManager;
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        ManualIterator iter = ((ManualIterator)context.getCurrentIterator());
        iter.setContextItem(node);
        iter.incrementPosition();
        // Applied before the push, so the stacked pre-descent value already includes this rule's
        // effect.
        Rule rule = preDescentMode.getRule(node, context);
        if (rule != null) {
            applyRule(node, rule);
        }
        nodeStack.push(node);
        valueStack.push(currentValue);
        donePostDescent = false;
        return null;
    }

    private void applyRule(FleetingNode node, Rule rule) throws XPathException {
        AccumulatorRule target = (AccumulatorRule)rule.getAction();
        Expression delta = target.getNewValueExpression();
        // A separate context per rule keeps the rule's stack frame apart from the shared context's
        // frame.
        XPathContextMajor ruleContext = context.newCleanContext();
        Controller controller = ruleContext.getController();
        assert controller != null;
        ManualIterator initialNode = new ManualIterator(node);
        ruleContext.setCurrentIterator(initialNode);

        // slot 0 holds the current accumulator value ($value)
        ruleContext.openStackFrame(target.getStackFrameMap());
        ruleContext.setLocalVariable(0, currentValue);

        ruleContext.setCurrentComponent(accumulator.getDeclaringComponent());
        ruleContext.setTemporaryOutputState(130);

        // If evaluation throws, currentValue keeps its previous value.
        currentValue = ExpressionTool.evaluate(delta, 8, ruleContext, 100);
    }

    @Override
    public void processItem(Item item) throws XPathException {
        ManualIterator iter = ((ManualIterator)context.getCurrentIterator());
        iter.setContextItem(item);
        iter.incrementPosition();

        // match the item against the pre- and post-descent rules and apply any rule that matches

        Rule rule = preDescentMode.getRule(item, context);
        if (rule != null) {
            // Assumes every streamed item is a FleetingNode.
            applyRule((FleetingNode)item, rule);
        }
        // Sees the value the pre-descent rule produced: a pre rule of $value + 1 and a post rule
        // of $value * 2, starting from 1, give 4.
        rule = postDescentMode.getRule(item, context);
        if (rule != null) {
            applyRule((FleetingNode)item, rule);
        }
        donePostDescent = true;
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        FleetingNode node = nodeStack.pop();
        // Matched against the popped node, even though the shared iterator still points at the
        // last item seen.
        Rule rule = postDescentMode.getRule(node, context);
        if (rule != null) {
            applyRule(node, rule);
        }
        // currentValue keeps the post-descent result, so it carries on into later siblings.
        valueStack.pop();
        donePostDescent = true;
    }

    @Override
    public void close() throws XPathException {

    }

    public Sequence getPreDescentValue() throws XPathException {
        // Throws EmptyStackException when no parent node is open.
        return valueStack.peek();
    }

    public Sequence getPostDescentValue() throws XPathException {
        return currentValue;
    }

    public boolean isDonePostDescent() {
        return donePostDescent;
    }


}

/*
 * Holds one accumulator rule as unchanging data: its node test, priority, phase, the $value
 * binding and the new-value expression. Accumulator uses the test, priority and phase to choose a
 * rule. AccumulatorData then binds $value to the current value and evaluates the expression.
 */
package com.welromex.xslt3.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.RuleTarget;

/**
 * A rule of an accumulator (xsl:accumulator-rule): in its phase, at a node that its pattern matches, the new value
 * of the accumulator is its expression, evaluated with the node as context item and the current value as $value.
 */
public class AccumulatorRule implements RuleTarget {

    private final NodeTest pattern;
    /**
     * Compared with >= in Accumulator.getRule, so among equal priorities the later rule wins.
     */
    private final double priority;
    private final boolean postDescent;
    private final LocalBinding valueVariable;
    private final Expression newValueExpression;

    /**
     * @param pattern            the nodes that the rule matches
     * @param priority           the rule's priority among the rules that match a node
     * @param postDescent        true for phase="end" (after the children), false for phase="start"
     * @param valueVariable      the variable $value, which the expression reads
     * @param newValueExpression the expression that computes the new value
     */
    public AccumulatorRule(NodeTest pattern, double priority, boolean postDescent, LocalBinding valueVariable,
                           Expression newValueExpression) {
        this.pattern = pattern;
        this.priority = priority;
        this.postDescent = postDescent;
        this.valueVariable = valueVariable;
        this.newValueExpression = newValueExpression;
    }

    public NodeTest getPattern() {
        return pattern;
    }

    public double getPriority() {
        return priority;
    }

    public boolean isPostDescent() {
        return postDescent;
    }

    public LocalBinding getValueVariable() {
        return valueVariable;
    }

    /** The stack frame of the rule's expression: $value in slot 0 */
    public SlotManager getStackFrameMap() {
        // A new frame is built on every call, holding only the $value binding.
        SlotManager map = new SlotManager();
        map.allocateSlotNumber(valueVariable);
        return map;
    }

    public Expression getNewValueExpression() {
        return newValueExpression;
    }
}

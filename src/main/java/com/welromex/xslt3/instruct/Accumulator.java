/*
 * Holds one accumulator's name, initial value expression, streamability flag and its rules in
 * declaration order. Rules are added after construction. getRule picks the rule for a node and
 * phase by scanning them all, while getPreDescentRules and getPostDescentRules express the same
 * choice as a SimpleMode. The component made at construction stands for the accumulator when its
 * rules are evaluated.
 */
package com.welromex.xslt3.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.ComponentCode;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.SimpleMode;

/**
 * An accumulator (xsl:accumulator): a name, an initial value, and the rules that compute a new value as the nodes
 * of a document are visited in document order, before their children (pre-descent) and after them (post-descent).
 */
public class Accumulator extends ComponentCode {

    private final StructuredQName accumulatorName;
    private final Expression initialValueExpression;
    private final boolean declaredStreamable;
    /**
     * Declaration order matters, because getRule uses it to break ties in priority.
     */
    private final List<AccumulatorRule> rules = new ArrayList<AccumulatorRule>();
    /**
     * Made once, with the accumulator itself and no other details, so every caller gets the same
     * object.
     */
    private final Component<Accumulator> declaringComponent = new Component<Accumulator>(this, null, null, null);

    public Accumulator(StructuredQName accumulatorName, Expression initialValueExpression, boolean declaredStreamable) {
        this.accumulatorName = accumulatorName;
        this.initialValueExpression = initialValueExpression;
        this.declaredStreamable = declaredStreamable;
    }

    /** Write the accumulator's name; its rules are not written. */
    public void export(ExpressionPresenter out) {
        out.startElement("accumulator");
        out.emitAttribute("name", accumulatorName);
        out.endElement();
    }

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    /** The initial value, evaluated once for each document with no focus. */
    public Expression getInitialValueExpression() {
        return initialValueExpression;
    }

    /** True if the declaration says streamable="yes", which its use on a streamed document needs. */
    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /** The rules of the pre-descent phase, as a mode whose rules select them */
    public SimpleMode getPreDescentRules() {
        return makeMode(false);
    }

    /** The rules of the post-descent phase, as a mode whose rules select them */
    public SimpleMode getPostDescentRules() {
        return makeMode(true);
    }

    private SimpleMode makeMode(boolean postDescent) {
        // A new mode is made on every call, named after the accumulator; rules added later do not
        // appear in modes already made.
        SimpleMode mode = new SimpleMode(accumulatorName);
        for (AccumulatorRule rule : rules) {
            if (rule.isPostDescent() == postDescent) {
                // Each rule's node test is wrapped as a pattern and added with the rule's own
                // priority.
                mode.addRule(new NodeTestPattern(rule.getPattern()), rule, 0, 0, rule.getPriority());
            }
        }
        return mode;
    }

    /** The component that the accumulator is, for the context in which its rules are evaluated */
    public Component<Accumulator> getDeclaringComponent() {
        return declaringComponent;
    }

    /** The stack frame of the initial value expression, which declares no variables */
    public SlotManager getSlotManagerForInitialValueExpression() {
        // Returns a new, empty frame on every call.
        return new SlotManager();
    }

    /** Add a rule, after those declared before it. */
    public void addRule(AccumulatorRule rule) {
        rules.add(rule);
    }

    /**
     * The rule that applies to a node in one phase: of the rules of that phase whose pattern matches the node, the
     * one of highest priority, and of several with that priority the last declared.
     *
     * @param postDescent true for the post-descent phase, false for the pre-descent phase
     * @return the rule, or null if none matches
     */
    public AccumulatorRule getRule(NodeInfo node, boolean postDescent) {
        AccumulatorRule best = null;
        for (AccumulatorRule rule : rules) {
            if (rule.isPostDescent() == postDescent && rule.getPattern().matchesNode(node)
                    && (best == null || rule.getPriority() >= best.getPriority())) {
                best = rule;
            }
        }
        return best;
    }
}

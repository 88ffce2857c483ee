/*
 * Chooses one action expression by looking up the atomic value of a subject expression in a hash
 * map of match keys, falling back to a default action when the subject is empty or its key is
 * absent. SwitchCaseInfo collects the compared values and their actions, makeIndex turns those
 * values into keys, and the first constructor wraps each indexed action in an operand owned by
 * this expression. evaluateItem, iterate and process share the same steps: evaluate the subject,
 * compute its key with the stored collation and the context's implicit timezone, then run the
 * chosen action in the matching mode.
 */
package com.welromex.ee.optim;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.SwitchExpressionCompiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * Simple implementation of a switch expression. The value of the subject expression is
 * looked up in a map from match keys to action expressions; if no key matches, the
 * default action is used.
 */

public class SwitchExpression extends Expression {

    private Operand subjectOp;
    /**
     * A runtime key only equals a stored one when both were made with the same collation, which is
     * why the collation is kept alongside the map.
     */
    private Map<AtomicMatchKey, Operand> map;
    private Operand defaultActionOp;
    private StringCollator collation;

    /**
     * The subject is operand 0, absorbed as a single atomic value.
     */
    public final static OperandRole SUBJECT =
            new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ATOMIC);

    /**
     * makeIndex must have returned true before this is called; with an empty index the map is
     * empty and every evaluation takes the default action.
     */
    public SwitchExpression(SwitchCaseInfo switchCaseInfo) {
        subjectOp = new Operand(this, switchCaseInfo.commonlhs, SUBJECT);
        map = new HashMap<AtomicMatchKey, Operand>(switchCaseInfo.index.size());
        for (Map.Entry<AtomicMatchKey, Expression> entry : switchCaseInfo.index.entrySet()) {
            map.put(entry.getKey(), new Operand(this, entry.getValue(), OperandRole.SAME_FOCUS_ACTION));
        }
        defaultActionOp = new Operand(this, switchCaseInfo.defaultAction, OperandRole.SAME_FOCUS_ACTION);
        collation = switchCaseInfo.collation;
    }

    /**
     * Each case action is copied into a new operand while the keys are shared, so copy() gets its
     * own case expressions; the subject and default are used as passed.
     */
    public SwitchExpression(Expression commonlhs, Map<AtomicMatchKey, Operand> cases, Expression otherwise, StringCollator collation) {
        subjectOp = new Operand(this, commonlhs, SUBJECT);
        map = new HashMap<AtomicMatchKey, Operand>(cases.size());
        for (Map.Entry<AtomicMatchKey, Operand> entry : cases.entrySet()) {
            map.put(entry.getKey(), new Operand(this, entry.getValue().getChildExpression().copy(), OperandRole.SAME_FOCUS_ACTION));
        }
        defaultActionOp = new Operand(this, otherwise, OperandRole.SAME_FOCUS_ACTION);
        this.collation = collation;
    }

    public Expression getSubjectExpression() {
        return subjectOp.getChildExpression();
    }

    public Map<AtomicMatchKey, Operand> getCaseMap() {
        return map;
    }

    public Expression getOtherwiseExpression() {
        return defaultActionOp.getChildExpression();
    }

    /**
     * Subject first, then default, then the cases in HashMap iteration order, which need not match
     * the order in which the cases were written.
     */
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<Operand>();
        list.add(subjectOp);
        list.add(defaultActionOp);
        for (Operand e :  map.values()) {
            list.add(e);
        }
        return list;
    }

    public StringCollator getCollation() {
        return collation;
    }

    protected int computeCardinality() {
        // Starts from the default action's cardinality and widens it with each case; once it
        // reaches zero-or-more, no further union can change it, so the loop stops early.
        int card = getOtherwiseExpression().getCardinality();
        for (Operand action : map.values()) {
            card = Cardinality.union(card, action.getChildExpression().getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    public Expression copy() {
        return new SwitchExpression(getSubjectExpression().copy(), map, getOtherwiseExpression().copy(), collation);
    }

    public void export(ExpressionPresenter out) {
        out.startElement("switch", this);
        // This is an identity comparison: the coll attribute is left out only for the shared
        // codepoint collator instance.
        if (collation != CodepointCollator.getInstance()) {
            out.emitAttribute("coll", collation.getCollationURI());
        }
        out.setChildRole("value");
        getSubjectExpression().export(out);
        // Cases are exported in map iteration order, each as its key value followed by its action.
        for (Map.Entry<AtomicMatchKey, Operand> entry : map.entrySet()) {
            out.startElement("case", this);
            AtomicMatchKey key = entry.getKey();
            Literal.exportAtomicValue(key.asAtomic(), out);
            entry.getValue().getChildExpression().export(out);
            out.endElement();
        }
        out.setChildRole("default");
        getOtherwiseExpression().export(out);
        out.endElement();
    }

    public ItemType getItemType() {
        // The result type is the common supertype of the default and every case action, since any
        // of them may be chosen at run time.
        ItemType type = getOtherwiseExpression().getItemType();
        Iterator<Operand> actions = map.values().iterator();
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        while (actions.hasNext()) {
            Expression action = actions.next().getChildExpression();
            type = Type.getCommonSuperType(type, action.getItemType(), th);
        }
        return type;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        // Only the subject is passed to the offer; the default and case actions are left
        // unchanged.
        subjectOp.setChildExpression(getSubjectExpression().promote(offer));
        return this;
    }

    public Expression unordered(boolean retainAllNodes, boolean forStreaming) throws XPathException {
        // Each case action and the default are told that their order does not matter; the subject
        // is untouched.
        for (Map.Entry<AtomicMatchKey, Operand> entry : map.entrySet()) {
            Operand o = entry.getValue();
            Expression e2 = o.getChildExpression().unordered(retainAllNodes, forStreaming);
            if (e2 != entry.getValue().getChildExpression()) {
                o.setChildExpression(e2);
            }
        }
        defaultActionOp.setChildExpression(getOtherwiseExpression().unordered(retainAllNodes, forStreaming));
        return this;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // The cast relies on the subject being single atomic; an empty subject gives null and goes
        // straight to the default.
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().evaluateItem(context);
        }
        // For example, with cases "a" and "b", a subject "b" finds the key for "b" and runs that
        // action, while "z" finds nothing and the default runs.
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Operand action = map.get(key);
        if (action == null) {
            return getOtherwiseExpression().evaluateItem(context);
        } else {
            return action.getChildExpression().evaluateItem(context);
        }
    }


    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // This makes the same choice as evaluateItem but returns the chosen action as an iterator,
        // so actions yielding several items are supported.
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().iterate(context);
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Operand action = map.get(key);
        if (action == null) {
            return getOtherwiseExpression().iterate(context);
        } else {
            return action.getChildExpression().iterate(context);
        }
    }

    public void process(XPathContext context) throws XPathException {
        // This makes the same choice again, with the chosen action writing its result to the
        // context's receiver.
        AtomicValue subjectValue = (AtomicValue)getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            getOtherwiseExpression().process(context);
            return;
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Operand action = map.get(key);
        if (action == null) {
            getOtherwiseExpression().process(context);
        } else {
            action.getChildExpression().process(context);
        }
    }

    public int getImplementationMethod() {
        // All three modes are implemented, so callers may choose evaluation, iteration or push.
        return ITERATE_METHOD | PROCESS_METHOD | EVALUATE_METHOD;
    }


    public ExpressionCompiler getExpressionCompiler() {
        return new SwitchExpressionCompiler();
    }


    /**
     * Holds what is gathered for a switch before it is built. values and actions are parallel
     * lists, where entry i of one belongs to entry i of the other.
     */
    public static class SwitchCaseInfo {
        // A map that indexes actions by atomic value
        public HashMap<AtomicMatchKey, Expression> index = new HashMap<AtomicMatchKey, Expression>();

        // The common left hand side of all the comparisons
        public Expression commonlhs = null;

        // The common type of all the comparison values, as a classifier
        public BuiltInAtomicType commontype = null;

        /**
         * Used by makeIndex to build the keys and passed on to the expression, which uses it again
         * for the subject's key.
         */
        public StringCollator collation = null;

        // For each clause: the matched value, and the result or other action to be taken
        public List<AtomicValue> values = new ArrayList<AtomicValue>();
        public List<Expression> actions = new ArrayList<Expression>();

        // An action to be taken if no match is found
        public Expression defaultAction = null;

        /**
         * Fill the index. Return true if successful, false if not suitable for indexing
         * after all (e.g. a value yielded some unforeseen difficulty)
         * @return true if the index was filled, false otherwise
         */

        public boolean makeIndex() {
            for (int i=0; i<values.size(); i++) {
                AtomicValue value = values.get(i);
                Expression action = actions.get(i);
                try {
                    // Keys are built without a dynamic context, so a value whose key needs one
                    // throws NoDynamicContextException and the whole index is rejected.
                    AtomicMatchKey key = value.getXPathComparable(false, collation, Integer.MAX_VALUE);
                    if (key == null) {
                        // A value with no key makes the switch unsuitable; false is returned, and
                        // the index keeps whatever keys were already added.
                        return false;
                    }
                    // The first action for a value wins: with values ("a", "b", "a"), the third
                    // clause is never chosen.
                    if (index.get(key) == null) {
                        // any repeats will be ignored
                        index.put(key, action);
                    }
                } catch (NoDynamicContextException e) {
                    return false;
                }
            }
            return true;
        }
    }

}

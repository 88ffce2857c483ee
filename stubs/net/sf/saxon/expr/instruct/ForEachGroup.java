// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ForEachGroup: xsl:for-each-group with group-adjacent (a
// key evaluated for each item), group-starting-with or group-ending-with (a pattern), the action evaluated for each
// group with its first item as context item and the group as current group.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

public class ForEachGroup extends Instruction {

    public static final int GROUP_BY = 0;
    public static final int GROUP_ADJACENT = 1;
    public static final int GROUP_STARTING = 2;
    public static final int GROUP_ENDING = 3;

    private final Operand selectOp;
    private final Operand actionOp;
    private final Operand keyOp;
    private final int algorithm;

    public ForEachGroup(Expression select, Expression action, int algorithm, Expression key) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        keyOp = new Operand(this, key, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.algorithm = algorithm;
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp, actionOp, keyOp);
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getGroupingKey() {
        return keyOp.getChildExpression();
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        List<List<Item>> groups = new ArrayList<List<Item>>();
        List<String> keys = new ArrayList<String>();
        boolean endGroup = false;
        SequenceIterator iter = getSelectExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            XPathContext c = context.newMinorContext();
            c.setContextItem(item);
            boolean start = groups.isEmpty() || endGroup;
            if (algorithm == GROUP_ADJACENT) {
                // In this stub, adjacent keys are compared by their string values with equals,
                // unlike Saxon, which compares them as atomic values under a collation.
                String key = getGroupingKey().evaluateItem(c).getStringValue();
                start = groups.isEmpty() || !key.equals(keys.get(keys.size() - 1));
                if (start) {
                    keys.add(key);
                }
            } else if (algorithm == GROUP_STARTING) {
                start |= ((Pattern) getGroupingKey()).matches(item, c);
            } else if (algorithm == GROUP_ENDING) {
                endGroup = ((Pattern) getGroupingKey()).matches(item, c);
            } else {
                // Group-by is refused here, unlike Saxon, which supports it; the stub also has no
                // sort keys for the groups.
                throw new XPathException("The host stand-in groups by adjacent key, starting pattern or ending pattern only");
            }
            if (start) {
                groups.add(new ArrayList<Item>());
            }
            groups.get(groups.size() - 1).add(item);
        }
        for (int i = 0; i < groups.size(); i++) {
            final Sequence group = new SequenceExtent(groups.get(i));
            final AtomicValue key = algorithm == GROUP_ADJACENT ? (AtomicValue) getGroupingKey().evaluateItem(focus(context, group)) : null;
            XPathContextMajor c = focus(context, group);
            c.setCurrentGroupIterator(new GroupIterator() {
                public Sequence getCurrentGroup() {
                    return group;
                }

                public AtomicSequence getCurrentGroupingKey() {
                    return key;
                }
            });
            getActionExpression().process(c);
        }
        return null;
    }

    private static XPathContextMajor focus(XPathContext context, Sequence group) throws XPathException {
        XPathContextMajor c = context.newContext();
        c.setReceiver(context.getReceiver());
        c.setContextItem(group.head());
        return c;
    }

    public Expression copy() {
        return new ForEachGroup(getSelectExpression().copy(), getActionExpression().copy(), algorithm, getGroupingKey().copy());
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.instruct.Choose: xsl:choose (and if-then-else), the action of the first
// condition that is true.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;

public class Choose extends Expression {

    private final List<Operand> conditions = new ArrayList<Operand>();
    private final List<Operand> actions = new ArrayList<Operand>();

    public Choose(Expression[] conditions, Expression[] actions) {
        for (int i = 0; i < conditions.length; i++) {
            this.conditions.add(new Operand(this, conditions[i], OperandRole.INSPECT));
            this.actions.add(new Operand(this, actions[i], new OperandRole(OperandRole.IN_CHOICE_GROUP, OperandUsage.TRANSMISSION)));
        }
    }

    public Iterable<Operand> operands() {
        List<Operand> all = new ArrayList<Operand>(conditions);
        all.addAll(actions);
        return all;
    }

    public Iterable<Operand> conditions() {
        return conditions;
    }

    public int size() {
        return conditions.size();
    }

    public int getNumberOfConditions() {
        return conditions.size();
    }

    public Expression getCondition(int i) {
        return conditions.get(i).getChildExpression();
    }

    public Expression getAction(int i) {
        return actions.get(i).getChildExpression();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        for (int i = 0; i < size(); i++) {
            if (getCondition(i).effectiveBooleanValue(context)) {
                return getAction(i).iterate(context);
            }
        }
        return EmptyIterator.getInstance();
    }

    public Expression copy() {
        Expression[] c = new Expression[size()];
        Expression[] a = new Expression[size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = getCondition(i).copy();
            a[i] = getAction(i).copy();
        }
        return new Choose(c, a);
    }
}

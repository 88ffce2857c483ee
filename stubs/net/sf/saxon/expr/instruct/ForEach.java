// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ForEach: xsl:for-each, the action evaluated with
// each selected item as context item.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class ForEach extends Expression {

    private final Operand selectOp;
    private final Operand actionOp;

    public ForEach(Expression select, Expression action) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp, actionOp);
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = getSelectExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            XPathContext c = context.newMinorContext();
            c.setContextItem(item);
            SequenceIterator r = getActionExpression().iterate(c);
            for (Item i; (i = r.next()) != null; ) {
                result.add(i);
            }
        }
        return new SequenceExtent(result).iterate();
    }

    public Expression copy() {
        return new ForEach(getSelectExpression().copy(), getActionExpression().copy());
    }
}

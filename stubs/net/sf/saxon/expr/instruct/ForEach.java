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
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class ForEach extends Instruction {

    private final Operand selectOp;
    private final Operand actionOp;

    protected Operand threadsOp;
    protected boolean containsTailCall;

    public ForEach(Expression select, Expression action) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    /** With the number of threads (the vendor attribute threads) as an expression, or null. */
    public ForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        this(select, action);
        this.containsTailCall = containsTailCall;
        if (threads != null) {
            threadsOp = new Operand(this, threads, OperandRole.SINGLE_ATOMIC);
        }
    }

    public Iterable<Operand> operands() {
        return threadsOp == null ? operandList(selectOp, actionOp) : operandList(selectOp, actionOp, threadsOp);
    }

    public Expression getSelect() {
        return getSelectExpression();
    }

    public Expression getAction() {
        return getActionExpression();
    }

    public Expression getThreads() {
        return threadsOp == null ? null : threadsOp.getChildExpression();
    }

    /** Push the items of the action, for each selected item, to the receiver. */
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            context.getReceiver().append(item, getLocation(), 2);
        }
        return null;
    }

    /** Export the threads operand; a plain xsl:for-each has none to export. */
    protected void explainThreads(ExpressionPresenter out) {
    }

    public void export(ExpressionPresenter out) {
        out.startElement("forEach", this);
        getSelectExpression().export(out);
        getActionExpression().export(out);
        explainThreads(out);
        out.endElement();
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The whole result is built as a list before it is returned, unlike Saxon, which maps the
        // selected items lazily.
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
        // This copy keeps neither containsTailCall nor the threads operand, unlike Saxon's, which
        // carries both over.
        return new ForEach(getSelectExpression().copy(), getActionExpression().copy());
    }
}

/*
 * Runs an xsl:iterate loop. processLeavingTail first sets the parameters from the initially block
 * in a minor context c. It then evaluates the select in the caller's context. For each item it
 * runs the action with that item as focus, and then reassigns the parameters in c from the
 * next-iteration block. After the last item, on-completion runs in a child of c with no context
 * item. The parameter values live in c, so every item context and the completion context are made
 * from c after the latest assignment.
 */
package com.welromex.xslt3.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * The XSLT 3.0 instruction xsl:iterate: the action is evaluated for each selected item in turn, with the
 * parameters (xsl:param) set first to their initial values and then, for each next item, to the values of the
 * xsl:next-iteration that ends the action; after the last item, xsl:on-completion is evaluated with the
 * parameters' final values and no focus.
 */
public class IterateInstr extends Instruction {

    private final Operand selectOp;
    private final Operand initiallyOp;
    private final Operand actionOp;
    private final Operand nextIterationOp;
    private final Operand onCompletionOp;
    /**
     * Parameter i takes the value of the i-th operand of both the initially block and the
     * next-iteration block, so the order here must match both blocks.
     */
    private final LocalBinding[] params;

    /**
     * @param params        the xsl:param variables
     * @param initially     their initial values, one operand of a Block each (motionless, without the new focus)
     * @param nextIteration the with-params of xsl:next-iteration, one operand of a Block for each parameter
     */
    public IterateInstr(Expression select, LocalBinding[] params, Expression initially, Expression action,
                        Expression nextIteration, Expression onCompletion) {
        // The array is stored as given, and copy() hands the same array to the new instance.
        this.params = params;
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        initiallyOp = new Operand(this, initially, OperandRole.INSPECT);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
        // Like the action, these values are evaluated with the item just processed as focus,
        // because nextIteration passes the item context as the source.
        nextIterationOp = new Operand(this, nextIteration, OperandRole.FOCUS_CONTROLLED_ACTION);
        onCompletionOp = new Operand(this, onCompletion, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp, initiallyOp, actionOp, nextIterationOp, onCompletionOp);
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getInitiallyExp() {
        return initiallyOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public Expression getOnCompletion() {
        return onCompletionOp.getChildExpression();
    }

    /** Set the parameters to their initial values. */
    public void initialize(XPathContext context) throws XPathException {
        setParams(context, getInitiallyExp(), context);
    }

    /** Set the parameters to the values of xsl:next-iteration, evaluated with the item just processed as focus. */
    public void nextIteration(XPathContext itemContext, XPathContext context) throws XPathException {
        setParams(itemContext, nextIterationOp.getChildExpression(), context);
    }

    private void setParams(XPathContext from, Expression values, XPathContext context) throws XPathException {
        List<Sequence> computed = new ArrayList<Sequence>();
        // Every value is evaluated before any parameter is assigned. A value that refers to
        // another parameter therefore sees the previous iteration's value, not one assigned
        // earlier in this same call.
        for (Operand o : values.operands()) {
            computed.add(new SequenceExtent(o.getChildExpression().iterate(from)));
        }
        // Only the first params.length values are assigned. The block needs at least that many
        // operands, or get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < params.length; i++) {
            context.setLocalVariable(params[i], computed.get(i));
        }
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        XPathContext c = context.newMinorContext();
        initialize(c);
        // The select is evaluated in the outer context, not in c, so it sees the caller's focus.
        SequenceIterator iter = getSelectExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            // Each item gets a fresh child of c, so one item's context item is never carried over
            // into the next.
            XPathContext itemContext = c.newMinorContext();
            itemContext.setContextItem(item);
            getActionExpression().process(itemContext);
            // The new values are written into c, so the next item's context and the completion
            // context, both created from c, read them.
            nextIteration(itemContext, c);
        }
        XPathContext completion = c.newMinorContext();
        // On-completion runs with no focus, so a reference to the context item there finds none.
        completion.setContextItem(null);
        getOnCompletion().process(completion);
        // No tail call remains, since all output has already been produced inside the loop.
        return null;
    }

    public Expression copy() {
        return new IterateInstr(getSelectExpression().copy(), params, getInitiallyExp().copy(), getActionExpression().copy(),
                nextIterationOp.getChildExpression().copy(), getOnCompletion().copy());
    }
}

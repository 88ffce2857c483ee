package com.welromex.ee.update;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Implements the copy-modify expression defined in XQuery Update
 *
 */
public class CopyModifyExpression extends Expression {

    private int validationMode;
    private Operand updateOp;
    private Operand returnOp;
    private Operand copyBindingsOp;


    public CopyModifyExpression(Expression updateExp, Expression returnExp, int validationMode) {
        updateOp = new Operand(this, updateExp, OperandRole.SINGLE_ATOMIC);
        returnOp = new Operand(this, returnExp, OperandRole.SAME_FOCUS_ACTION);
        copyBindingsOp = new Operand(this, returnExp, OperandRole.SINGLE_ATOMIC);
        this.validationMode = validationMode;
    }

    public Iterable<Operand> operands() {
        return operandList(updateOp, returnOp, copyBindingsOp);
    }

    public Expression getUpdateExp() {
        return updateOp.getChildExpression();
    }

    public void setUpdateExp(Expression updateExp) {
        updateOp.setChildExpression(updateExp);
    }

    public Expression getReturnExp() {
        return returnOp.getChildExpression();
    }

    public void setReturnExp(Expression returnExp) {
        returnOp.setChildExpression(returnExp);
    }

    public Expression getCopyBindings() {
        return copyBindingsOp.getChildExpression();
    }

    public void setCopyBindings(Expression copyBindings) {
        copyBindingsOp.setChildExpression(copyBindings);
    }

    /**
     * Cardinality and item type come only from the return clause, because its value is the result
     * of the whole expression.
     */
    public int computeCardinality() {
        return getReturnExp().getCardinality();
    }

    /**
     * Get the item type of the value returned by this instruction
     */

    public ItemType getItemType() {
        return getReturnExp().getItemType();
    }

    /**
     * Reported as non-updating, so it can stand where updating expressions are not allowed. Its
     * own pending updates are applied inside doUpdates, not handed to an outer list.
     */
    public boolean isUpdatingExpression() {
        return false;
    }

    /**
     * Check that any updating expressions within this expression are valid: the modify clause
     * must be updating, the return clause must not be
     *
     * @throws net.sf.saxon.trans.XPathException if the expression has a non-updating subexpression
     *                                           in a position where an updating subexpression is required
     */

    public void checkForUpdatingSubexpressions() throws XPathException {
        // As the message states, besides updating expressions this accepts the empty sequence and
        // error().
        if (!ExpressionTool.isAllowedInUpdatingContext(getUpdateExp())) {
            throw new XPathException("Expression in modify clause must be an updating expression (or () or error())", "XUST0002");
        }
        if (getReturnExp().isUpdatingExpression()) {
            throw new XPathException("Expression in return clause must not be an updating expression", "XUST0001");
        }
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        CopyModifyExpression exp = new CopyModifyExpression(getUpdateExp().copy(),
                getReturnExp().copy(), validationMode);
        ExpressionTool.copyLocationInfo(this, exp);
        // The constructor fills the copy-bindings slot from the return expression, so the copied
        // bindings must be set afterwards.
        exp.setCopyBindings(getCopyBindings().copy());
        return exp;
    }

    /**
     * Determine the preferred way to evaluate the expression
     *
     * @return the combination of evaluate, iterate and process methods
     */
    public int getImplementationMethod() {
        return 7;
    }

    /**
     * Output an XML representation of this expression (used for diagnostics)
     *
     * @param out the expression presenter used to display the structure
     */
    public void export(ExpressionPresenter out) {
        out.startElement("copyModify", this);
        out.startElement("copyBindings", this);
        getCopyBindings().export(out);
        out.endElement();
        out.startElement("modify", this);
        getUpdateExp().export(out);
        out.endElement();
        out.startElement("return", this);
        getReturnExp().export(out);
        out.endElement();
        out.endElement();
    }

    /**
     * All four evaluation paths run doUpdates first, so the return clause always sees the copies
     * after modification.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        doUpdates(context);
        return getReturnExp().iterate(context);
    }

    public Item evaluateItem(XPathContext c) throws XPathException {
        doUpdates(c);
        return getReturnExp().evaluateItem(c);
    }

    public EventIterator iterateEvents(XPathContext c) throws XPathException {
        doUpdates(c);
        return getReturnExp().iterateEvents(c);
    }

    public void process(XPathContext context) throws XPathException {
        doUpdates(context);
        getReturnExp().process(context);
    }

    private void doUpdates(XPathContext context) throws XPathException {
        // A fresh list is used for each evaluation, so these updates are kept apart from any
        // enclosing list.
        PendingUpdateList pul = context.getConfiguration().newPendingUpdateList();
        getUpdateExp().evaluatePendingUpdates(context, pul);
        // The set collapses duplicate bindings. The cast requires every item from the copy
        // bindings to be a node.
        Set<NodeInfo> copiedNodes = new HashSet<NodeInfo>();
        SequenceIterator copyIter = getCopyBindings().iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo)copyIter.next();
            if (node == null) {
                break;
            }
            copiedNodes.add(node);
        }
        // Every tree touched by the list must be among the copied nodes. For example, if the copy
        // binds one node and the modify clause deletes a node of an input document, that tree is
        // not in the set and XUDY0014 follows. An empty list always passes.
        if (!copiedNodes.containsAll(pul.getAffectedTrees())) {
            XPathException err = new XPathException("A node that was not created during the copy phase has been updated during the modify phase");
            err.setErrorCode("XUDY0014");
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }
        // The updates are applied only after the check, so a rejected list changes no tree.
        pul.apply(context, validationMode);
    }



    /**
     * Get the compiler for this expression; it is always evaluated interpretively
     * @return an interpreted expression compiler
     */
    @Override
    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }

}

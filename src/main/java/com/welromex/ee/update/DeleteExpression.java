package com.welromex.ee.update;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * A DeleteExpression represents the XQuery Update expression delete nodes E
 */
public class DeleteExpression extends BasicUpdatingExpression {

    private Operand operand;

    public DeleteExpression(Expression target) {
        operand = new Operand(this, target, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    /**
     * Get the expression which identifies the node to be deleted
     *
     * @return the target node expression
     */

    public Expression getTargetExp() {
        return operand.getChildExpression();
    }

    /**
     * Set the expression that identifies the node to be deleted
     *
     * @param targetExp the expression that identifies the node to be deleted
     */

    public void setTargetExp(Expression targetExp) {
        operand.setChildExpression(targetExp);
    }

    /**
     * Type-check the expression.
     */
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // Children are checked first, so the static check below sees their inferred types.
        typeCheckChildren(visitor, contextItemType);
        RoleDiagnostic role = new RoleDiagnostic(10, "delete", 0);
        role.setErrorCode("XUTY0007");
        // The target must be a sequence of nodes. A static mismatch reports XUTY0007 rather than a
        // generic type error.
        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(), SequenceType.NODE_SEQUENCE, false, role, visitor));
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        DeleteExpression deleteExp = new DeleteExpression(getTargetExp().copy());
        ExpressionTool.copyLocationInfo(this, deleteExp);
        return deleteExp;
    }

    /**
     * Output an XML representation of this expression (used for diagnostics)
     *
     * @param out the expression presenter used to display the structure
     */
    public void export(ExpressionPresenter out) {
        out.startElement("delete", this);
        getTargetExp().export(out);
        out.endElement();
    }

    /**
     * Each target node with a parent adds one delete action to the list. An empty target adds
     * nothing.
     */
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        SequenceIterator iter = getTargetExp().iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo) iter.next();
            if (node == null) {
                break;
            }
            // Only mutable nodes can be deleted. Any other node fails at once with SXUP0081, even
            // when earlier nodes are already queued.
            if (!(node instanceof MutableNodeInfo)) {
                XPathException err = new XPathException("Node to be deleted is not an updateable node", "SXUP0081");
                err.setLocation(getLocation());
                throw err;
            }
            // A node without a parent, such as a document node or a detached element, is skipped
            // without error.
            if (node.getParent() == null) {
                // no action
                continue;
            }
            // The list must be a PendingUpdateListImpl. Errors from building or adding the action
            // get this expression's location and context before being rethrown.
            try {
                DeleteAction action = new DeleteAction(node);
                action.setOriginator(this);
                ((PendingUpdateListImpl)pul).add(action);
            } catch (XPathException e) {
                e.maybeSetLocation(getLocation());
                e.maybeSetContext(context);
                throw e;
            }
        }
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

package com.welromex.ee.update;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
  * Replace Value Expression: "replace value of node <oldNode> with <newStringValue>"
  */

public class ReplaceValueExpression extends BasicUpdatingExpression {

    private Operand targetOp;
    private Operand replacementOp;

    /**
     * Create a replace value expression
     * @param target the node whose value is to be replaced
     * @param replacement expression to evaluate the replacement value
     */

    public ReplaceValueExpression(Expression target, Expression replacement) {
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.SINGLE_ATOMIC);
    }

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    public void setTargetExp(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    public Expression getReplacementExp() {
        return replacementOp.getChildExpression();
    }

    public void setReplacementExp(Expression replacement) {
        replacementOp.setChildExpression(replacement);
    }

    /**
     * Get the immediate sub-expressions of this expression.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp, replacementOp);
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType)
            throws XPathException {

        typeCheckChildren(visitor, contextItemType);
        // The replacement is first converted to a string-producing expression and then wrapped in
        // ValueOf. The order matters: ValueOf wraps the stringified form, so at run time
        // evaluateItem yields at most one item whose string value is the new value.
        setReplacementExp(
                XQueryParser.stringify(getReplacementExp(), true, getConfiguration()));
        setReplacementExp(new ValueOf(getReplacementExp(), false, true));


        RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUDY0027");
        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(),
                SequenceType.NON_EMPTY_SEQUENCE,
                false, role, visitor));
        // The target must be exactly one node. This will be checked, if it fails to be a node, at run-time
        role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(),
                SequenceType.OPTIONAL_NODE,
                false, role, visitor));

        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    @Override
    public Expression copy() {
        // The copy takes the replacement as it stands now, which after typeCheck already includes
        // the stringify and ValueOf wrapping.
        ReplaceValueExpression exp = new ReplaceValueExpression(
                getTargetExp().copy(),
                getReplacementExp().copy());
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Diagnostic print of expression structure. The abstract expression tree
     * is written to the supplied output destination.
     */

    @Override
    public void export(ExpressionPresenter out) {
        out.startElement("replaceValue", this);
        getTargetExp().export(out);
        getReplacementExp().export(out);
        out.endElement();
    }

    /**
     * Process an updating expression at run time
     *
     * @param context the run-time evaluation context
     * @param pul     the pending update list to be augmented with the pending updates defined
     *                in this expression
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        Item newText = getReplacementExp().evaluateItem(context);
        // An empty replacement gives the empty string, so the target's value is cleared.
        String newString = (newText==null ? "" : newText.getStringValue());
        // The code relies on the checks added in typeCheck to reject an empty or non-node target.
        // A null here would fail on getNodeKind.
        NodeInfo targetNode = (NodeInfo) getTargetExp().evaluateItem(context);
        XPathException err = null;
        // Errors are collected in err so that location and context are set in one place after the
        // switch.
        switch (targetNode.getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:
                if (newString.contains("?>")) {
                    err = new XPathException("Replacement processing instruction value cannot contain '?>'", "XQDY0026");
                }
                break;
            case Type.COMMENT:
                if (newString.contains("--")) {
                    err = new XPathException("Replacement comment value cannot contain two adjacent hyphens", "XQDY0072");
                } else if (newString.endsWith("-")) {
                    err = new XPathException("Replacement comment value cannot end with a hyphen", "XQDY0072");
                }
                break;
            case Type.DOCUMENT:
                err = new XPathException("Cannot replace the value of a document node", "XUTY0008");
                break;
            case Type.NAMESPACE:
                err = new XPathException("Cannot replace the value of a namespace node", "XUTY0008");
                break;
            default:
                break;
        }
        if (err != null) {
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }
        // The mutability test comes after the kind checks, so a kind error takes precedence over
        // SXUP0081.
        if (!(targetNode instanceof MutableNodeInfo)) {
            XPathException er = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            er.setLocation(getLocation());
            throw er;
        }
        // Errors raised while the action is created get this expression's location and context,
        // unless they already have them.
        try {
            ReplaceValueAction action = new ReplaceValueAction(newString, (MutableNodeInfo) targetNode);
            action.setOriginator(this);
            ((PendingUpdateListImpl)pul).add(action);
        } catch (XPathException e) {
            e.maybeSetLocation(getLocation());
            e.maybeSetContext(context);
            throw e;
        }
    }

    @Override
    public ExpressionCompiler getExpressionCompiler() {
        return new InterpretedExpressionCompiler();
    }



}

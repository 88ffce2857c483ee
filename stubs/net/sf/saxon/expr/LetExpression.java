// Stand-in for the host engine's class net.sf.saxon.expr.LetExpression: binds a variable, then evaluates the action.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class LetExpression extends Assignation {

    private final StructuredQName name;
    private final Operand sequenceOp;
    private Operand actionOp;

    public LetExpression(StructuredQName name, Expression sequence) {
        this.name = name;
        sequenceOp = new Operand(this, sequence, OperandRole.INSPECT);
    }

    public void setAction(Expression action) {
        actionOp = new Operand(this, action, OperandRole.SAME_FOCUS_ACTION);
    }

    public Iterable<Operand> operands() {
        return operandList(sequenceOp, actionOp);
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public Operand getSequenceOp() {
        return sequenceOp;
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(this);
    }

    private void bind(XPathContext context) throws XPathException {
        // The whole sequence is read into memory on every evaluation here; Saxon can bind it
        // lazily and read items only as the action asks for them.
        context.setLocalVariable(this, new SequenceExtent(sequenceOp.getChildExpression().iterate(context)));
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        bind(context);
        return actionOp.getChildExpression().iterate(context);
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        bind(context);
        actionOp.getChildExpression().evaluatePendingUpdates(context, pul);
    }

    /** The variable holds the nodes of the sequence while the action's paths are added. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        pathMap.registerPathForVariable(this, getSequence().addToPathMap(pathMap, pathMapNodeSet));
        return actionOp.getChildExpression().addToPathMap(pathMap, pathMapNodeSet);
    }

    public Expression copy() {
        LetExpression let = new LetExpression(name, sequenceOp.getChildExpression().copy());
        let.setAction(actionOp.getChildExpression().copy());
        return let;
    }

    public void export(ExpressionPresenter out) {
        out.startElement("let", this);
        out.emitAttribute("var", name);
        getSequence().export(out);
        actionOp.getChildExpression().export(out);
        out.endElement();
    }
}

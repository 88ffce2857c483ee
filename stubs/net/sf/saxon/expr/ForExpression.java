// Stand-in for the host engine's class net.sf.saxon.expr.ForExpression: for $x in SEQ return ACTION.
package net.sf.saxon.expr;

import com.welromex.ee.stream.Streamability;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class ForExpression extends Expression implements LocalBinding {

    private final StructuredQName name;
    private final Operand sequenceOp;
    private final Operand actionOp;

    public ForExpression(StructuredQName name, Expression sequence, Expression action) {
        this.name = name;
        sequenceOp = new Operand(this, sequence, OperandRole.INSPECT);
        actionOp = new Operand(this, action, OperandRole.SAME_FOCUS_ACTION);
    }

    public Iterable<Operand> operands() {
        return operandList(sequenceOp, actionOp);
    }

    public Expression getSequence() {
        return sequenceOp.getChildExpression();
    }

    public Expression getAction() {
        return actionOp.getChildExpression();
    }

    /** The action, once made with references to this variable. */
    public void setAction(Expression action) {
        actionOp.setChildExpression(action);
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(this);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Every result item is gathered into a list before anything is returned, so every action
        // runs up front; Saxon maps lazily and runs the action for the next item only as results
        // are read.
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = getSequence().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            context.setLocalVariable(this, item);
            SequenceIterator r = getAction().iterate(context);
            for (Item i; (i = r.next()) != null; ) {
                result.add(i);
            }
        }
        return new SequenceExtent(result).iterate();
    }

    /** The variable holds the nodes of the sequence while the action's paths are added. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        pathMap.registerPathForVariable(this, getSequence().addToPathMap(pathMap, pathMapNodeSet));
        return getAction().addToPathMap(pathMap, pathMapNodeSet);
    }

    /** Optimized for streaming, the expression is rewritten as a mapping expression where it can be, as the rules of streamability do. */
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Expression rewrite = visitor.isOptimizeForStreaming() ? Streamability.rewriteForExpressionAsMappingExpression(this) : null;
        if (rewrite == null) {
            return super.optimize(visitor, contextInfo);
        }
        rewrite.setRetainedStaticContext(getRetainedStaticContext());
        return rewrite.optimize(visitor, contextInfo);
    }

    public Expression copy() {
        return new ForExpression(name, getSequence().copy(), getAction().copy());
    }
}

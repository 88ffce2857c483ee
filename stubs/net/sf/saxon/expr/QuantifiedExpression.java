// Stand-in for the host engine's class net.sf.saxon.expr.QuantifiedExpression: some/every $x in SEQ satisfies ACTION.
package net.sf.saxon.expr;

import com.welromex.ee.stream.Streamability;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class QuantifiedExpression extends Expression implements LocalBinding {

    /** The operator of "some"; any other is "every". */
    public static final int SOME = 32;

    private final int operator;
    private final StructuredQName name;
    private final Operand sequenceOp;
    private final Operand actionOp;

    public QuantifiedExpression(int operator, StructuredQName name, Expression sequence, Expression action) {
        this.operator = operator;
        this.name = name;
        sequenceOp = new Operand(this, sequence, OperandRole.INSPECT);
        actionOp = new Operand(this, action, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(sequenceOp, actionOp);
    }

    public int getOperator() {
        return operator;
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

    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator iter = getSequence().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            context.setLocalVariable(this, item);
            if (getAction().effectiveBooleanValue(context) == (operator == SOME)) {
                return BooleanValue.get(operator == SOME);
            }
        }
        return BooleanValue.get(operator != SOME);
    }

    /** Optimized for streaming, the expression is rewritten as a filter expression where it can be, as the rules of streamability do. */
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        Expression rewrite = visitor.isOptimizeForStreaming() ? Streamability.rewriteQuantifiedExpressionAsFilterExpression(this) : null;
        if (rewrite == null) {
            return super.optimize(visitor, contextInfo);
        }
        rewrite.setRetainedStaticContext(getRetainedStaticContext());
        return rewrite.optimize(visitor, contextInfo);
    }

    public Expression copy() {
        return new QuantifiedExpression(operator, name, getSequence().copy(), getAction().copy());
    }
}

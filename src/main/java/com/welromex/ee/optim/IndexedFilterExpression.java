/*
 * Evaluates a filter on a variable's value by index lookup instead of testing the predicate item
 * by item. The variable's value is wrapped as an IndexedValue, and one side of the comparison
 * serves as the key while the other gives the lookup values. findItems then returns the matching
 * items.
 */
package com.welromex.ee.optim;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * A filter $base[use = value] on the value of a variable, answered through an index built over that value: one
 * operand of the comparison (the left where useLeft is true) is the key of each item, evaluated with the item as
 * context item; the other gives the values looked up.
 */
public class IndexedFilterExpression extends Expression {

    private final Operand baseOp;
    private final Operand comparisonOp;
    private final boolean useLeft;

    public IndexedFilterExpression(VariableReference base, ComparisonExpression comparison, boolean useLeft) {
        // The base is only inspected, while the comparison is evaluated with each base item as its
        // focus.
        baseOp = new Operand(this, base, OperandRole.INSPECT);
        comparisonOp = new Operand(this, (Expression) comparison, OperandRole.FOCUS_CONTROLLED_ACTION);
        this.useLeft = useLeft;
    }

    public Iterable<Operand> operands() {
        return operandList(baseOp, comparisonOp);
    }

    public VariableReference getBase() {
        return (VariableReference) baseOp.getChildExpression();
    }

    public ComparisonExpression getComparison() {
        return (ComparisonExpression) comparisonOp.getChildExpression();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence base = getBase().evaluateVariable(context);
        // A value that is already indexed is reused along with its index; any other value gets a
        // new IndexedValue on every call, so its index lasts only for this evaluation.
        IndexedValue value = base instanceof IndexedValue ? (IndexedValue) base : new IndexedValue(base.iterate());
        ComparisonExpression comparison = getComparison();
        // For $x[@id = $k] with useLeft true, @id is the key of each item and $k supplies the
        // values to find.
        Expression use = useLeft ? comparison.getLhsExpression() : comparison.getRhsExpression();
        Expression values = useLeft ? comparison.getRhsExpression() : comparison.getLhsExpression();
        // Untyped values convert to the key type, and all matches are wanted, returned in the
        // order of the base.
        return value.findItems(use, values.iterate(context), true, false,
                comparison.getAtomicComparer().provideContext(context), context);
    }

    public Expression copy() {
        return new IndexedFilterExpression((VariableReference) getBase().copy(),
                (ComparisonExpression) ((Expression) getComparison()).copy(), useLeft);
    }

    public void export(ExpressionPresenter out) {
        out.startElement("indexedFilter", this);
        out.emitAttribute("use", useLeft ? "left" : "right");
        getBase().export(out);
        ((Expression) getComparison()).export(out);
        out.endElement();
    }
}

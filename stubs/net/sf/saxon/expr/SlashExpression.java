// Stand-in for the host engine's class net.sf.saxon.expr.SlashExpression: evaluates the step for each item of the start.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SlashExpression extends Expression {

    private final Operand start;
    private final Operand step;

    public SlashExpression(Expression start, Expression step) {
        this.start = new Operand(this, start, OperandRole.INSPECT);
        this.step = new Operand(this, step, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(start, step);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator base = start.getChildExpression().iterate(context);
        for (Item item; (item = base.next()) != null; ) {
            XPathContext inner = context.newMinorContext();
            inner.setContextItem(item);
            SequenceIterator iter = step.getChildExpression().iterate(inner);
            for (Item r; (r = iter.next()) != null; ) {
                if (!result.contains(r)) {
                    result.add(r);
                }
            }
        }
        return new SequenceExtent(result).iterate();
    }

    public Expression copy() {
        return new SlashExpression(start.getChildExpression().copy(), step.getChildExpression().copy());
    }
}

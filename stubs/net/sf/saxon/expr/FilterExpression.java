// Stand-in for the host engine's class net.sf.saxon.expr.FilterExpression: base[filter], the filter evaluated with
// each item of the base as the focus.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.value.DecimalValue;

public class FilterExpression extends Expression {

    private final Operand base;
    private final Operand filter;

    public FilterExpression(Expression base, Expression filter) {
        this.base = new Operand(this, base, OperandRole.INSPECT);
        this.filter = new Operand(this, filter, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(base, filter);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator items = base.getChildExpression().iterate(context);
        XPathContext c = context.newMinorContext();
        int[] position = {0};
        return () -> {
            for (Item item; (item = items.next()) != null; ) {
                c.setCurrentIterator(new ManualIterator(item, ++position[0]));
                Item value = filter.getChildExpression().evaluateItem(c);
                // Only a DecimalValue counts as a position here, truncated, so 2.5 keeps item 2;
                // Saxon treats any numeric predicate as a position and keeps only an exact match,
                // so 2.5 keeps none.
                if (value instanceof DecimalValue ? ((DecimalValue) value).getDecimalValue().intValue() == position[0]
                        : filter.getChildExpression().effectiveBooleanValue(c)) {
                    return item;
                }
            }
            return null;
        };
    }

    /** The filter reads from each node of the base; the result is the base's nodes. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet items = base.getChildExpression().addToPathMap(pathMap, pathMapNodeSet);
        filter.getChildExpression().addToPathMap(pathMap, items);
        return items;
    }

    public Expression copy() {
        return new FilterExpression(base.getChildExpression().copy(), filter.getChildExpression().copy());
    }
}

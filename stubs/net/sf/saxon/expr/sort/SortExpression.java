// Stand-in for the host engine's class net.sf.saxon.expr.sort.SortExpression: xsl:sort, the input in the order of its
// sort keys (numbers compared as numbers, other values as strings), a stable sort.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;

import java.util.ArrayList;
import java.util.List;

public class SortExpression extends Expression {

    private final Operand selectOp;
    private final SortKeyDefinitionList sortKeys;

    public SortExpression(Expression select, SortKeyDefinitionList sortKeys) {
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLING_SELECT);
        this.sortKeys = sortKeys;
        for (SortKeyDefinition key : sortKeys) {
            key.setParent(this);
        }
    }

    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<Operand>();
        list.add(selectOp);
        for (SortKeyDefinition key : sortKeys) {
            key.operands().forEach(list::add);
        }
        return list;
    }

    public Expression getBaseExpression() {
        return selectOp.getChildExpression();
    }

    public Operand getBaseOperand() {
        return selectOp;
    }

    public SortKeyDefinitionList getSortKeyDefinitionList() {
        return sortKeys;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item[]> rows = new ArrayList<Item[]>();
        SequenceIterator iter = getBaseExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            List<Item> row = new ArrayList<Item>();
            row.add(item);
            XPathContext c = context.newMinorContext();
            c.setContextItem(item);
            for (SortKeyDefinition key : sortKeys) {
                row.add(key.getSortKey().evaluateItem(c));
            }
            rows.add(row.toArray(new Item[0]));
        }
        // Keys always sort ascending with no collation, a number against a string compares as
        // strings, and NaN sorts last, whereas XSLT in Saxon puts NaN before other numbers and
        // rejects mixed types.
        rows.sort((a, b) -> {
            for (int i = 1; i < a.length; i++) {
                int c = a[i] instanceof NumericValue && b[i] instanceof NumericValue
                        ? Double.compare(((NumericValue) a[i]).getDoubleValue(), ((NumericValue) b[i]).getDoubleValue())
                        : (a[i] == null ? "" : a[i].getStringValue()).compareTo(b[i] == null ? "" : b[i].getStringValue());
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        List<Item> result = new ArrayList<Item>();
        for (Item[] row : rows) {
            result.add(row[0]);
        }
        return new SequenceExtent(result).iterate();
    }

    public Expression copy() {
        List<SortKeyDefinition> keys = new ArrayList<SortKeyDefinition>();
        for (SortKeyDefinition key : sortKeys) {
            keys.add(new SortKeyDefinition(key.getSortKey().copy()));
        }
        return new SortExpression(getBaseExpression().copy(), new SortKeyDefinitionList(keys.toArray(new SortKeyDefinition[0])));
    }
}

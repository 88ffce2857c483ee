// Stand-in for the host engine's class net.sf.saxon.expr.sort.SortKeyDefinition: a sort key, evaluated with each item
// to be sorted as context item.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;

import java.util.Collections;

/**
 * Holds only the key; Saxon's class also carries order, collation and data-type settings.
 */
public class SortKeyDefinition {

    private final Expression key;
    private Operand sortKey;

    public SortKeyDefinition(Expression sortKey) {
        key = sortKey;
    }

    /** The key becomes an operand of the sort expression. */
    void setParent(Expression sort) {
        sortKey = new Operand(sort, key, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    public Expression getSortKey() {
        return sortKey.getChildExpression();
    }

    public Iterable<Operand> operands() {
        return Collections.singletonList(sortKey);
    }
}

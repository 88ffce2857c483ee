// Stand-in for the host engine's class net.sf.saxon.expr.instruct.Block: the concatenation of its operands' values.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class Block extends Expression {

    private final List<Operand> children = new ArrayList<Operand>();

    public Block(Expression[] children) {
        for (Expression child : children) {
            this.children.add(new Operand(this, child, OperandRole.SAME_FOCUS_ACTION));
        }
    }

    public Operand[] getOperanda() {
        return children.toArray(new Operand[0]);
    }

    public Iterable<Operand> operands() {
        return children;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Every child's items are gathered into a list before anything is returned, unlike Saxon,
        // which iterates the children lazily; an error in a later child surfaces here, before any
        // item is read.
        List<Item> items = new ArrayList<Item>();
        for (Operand o : children) {
            SequenceIterator iter = o.getChildExpression().iterate(context);
            for (Item item; (item = iter.next()) != null; ) {
                items.add(item);
            }
        }
        return new SequenceExtent(items).iterate();
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        for (Operand o : children) {
            o.getChildExpression().evaluatePendingUpdates(context, pul);
        }
    }

    public Expression copy() {
        Expression[] copies = new Expression[children.size()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = children.get(i).getChildExpression().copy();
        }
        return new Block(copies);
    }
}

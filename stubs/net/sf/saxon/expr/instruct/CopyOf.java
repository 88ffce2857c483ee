// Stand-in for the host engine's class net.sf.saxon.expr.instruct.CopyOf: deep copies of the selected nodes, each the
// root of a new tree.
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.value.SequenceExtent;

public class CopyOf extends Expression {

    private final Operand selectOp;

    public CopyOf(Expression select) {
        selectOp = new Operand(this, select, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> copies = new ArrayList<Item>();
        SequenceIterator iter = selectOp.getChildExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            if (item instanceof NodeInfo) {
                TinyBuilder builder = new TinyBuilder(context.getController().makePipelineConfiguration());
                ((NodeInfo) item).copy(builder, 6, getLocation());
                item = builder.getCurrentRoot();
            }
            copies.add(item);
        }
        return new SequenceExtent(copies).iterate();
    }

    public Expression copy() {
        return new CopyOf(selectOp.getChildExpression().copy());
    }
}

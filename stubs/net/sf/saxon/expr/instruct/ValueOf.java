// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ValueOf: makes a text node from the string value
// of its operand.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.Type;

public class ValueOf extends Expression {

    private final Operand selectOp;
    private final boolean disableEscaping;
    private final boolean noNodeIfEmpty;

    public ValueOf(Expression select, boolean disable, boolean noNodeIfEmpty) {
        selectOp = new Operand(this, select, OperandRole.SINGLE_ATOMIC);
        disableEscaping = disable;
        this.noNodeIfEmpty = noNodeIfEmpty;
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator iter = selectOp.getChildExpression().iterate(context);
        StringBuilder sb = new StringBuilder();
        Item item = iter.next();
        if (item == null && noNodeIfEmpty) {
            return null;
        }
        for (; item != null; item = iter.next()) {
            sb.append(item.getStringValue());
        }
        // This stub never applies disableEscaping, so the text node is the same either way; Saxon
        // marks the text to be written unescaped.
        return new NodeImpl(Type.TEXT, null, sb.toString());
    }

    public Expression copy() {
        return new ValueOf(selectOp.getChildExpression().copy(), disableEscaping, noNodeIfEmpty);
    }
}

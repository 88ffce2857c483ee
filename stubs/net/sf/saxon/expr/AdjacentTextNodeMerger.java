// Stand-in for the host engine's class net.sf.saxon.expr.AdjacentTextNodeMerger: the items of its operand with each run
// of adjacent text nodes merged into one text node, and zero-length text nodes dropped.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

public class AdjacentTextNodeMerger extends Expression {

    private final Operand operand;

    public AdjacentTextNodeMerger(Expression p0) {
        operand = new Operand(this, p0, OperandRole.SAME_FOCUS_ACTION);
    }

    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    public Expression getBaseExpression() {
        return operand.getChildExpression();
    }

    public static boolean isTextNode(Item item) {
        return item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT;
    }

    /**
     * The whole operand is read into a list before the first item is returned, while Saxon's
     * merger works through the operand lazily, so here a long operand is read in full and any
     * error in it is raised before any result.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        StringBuilder text = new StringBuilder();
        SequenceIterator iter = getBaseExpression().iterate(context);
        for (Item item = iter.next(); ; item = iter.next()) {
            if (item != null && isTextNode(item)) {
                text.append(item.getStringValue());
                continue;
            }
            if (text.length() > 0) {
                Orphan merged = new Orphan(context.getConfiguration());
                merged.setNodeKind(Type.TEXT);
                merged.setStringValue(text.toString());
                result.add(merged);
                text.setLength(0);
            }
            if (item == null) {
                break;
            }
            result.add(item);
        }
        return new SequenceExtent(result).iterate();
    }

    public Expression copy() {
        return new AdjacentTextNodeMerger(getBaseExpression().copy());
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.instruct.WherePopulated: xsl:where-populated, the items of its
// content less those that are empty (a document or element without children, a zero-length string, an empty map or
// array).
package net.sf.saxon.expr.instruct;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

public class WherePopulated extends Expression {

    private final Operand contentOp;

    public WherePopulated(Expression content) {
        contentOp = new Operand(this, content, OperandRole.SAME_FOCUS_ACTION);
    }

    public Iterable<Operand> operands() {
        return operandList(contentOp);
    }

    /**
     * This stub evaluates the whole content and collects the kept items before returning any, even
     * if the caller reads only the first; Saxon filters the items as they are read.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator iter = contentOp.getChildExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            boolean parent = item instanceof NodeInfo
                    && (((NodeInfo) item).getNodeKind() == Type.ELEMENT || ((NodeInfo) item).getNodeKind() == Type.DOCUMENT);
            boolean empty = parent ? !((NodeInfo) item).hasChildNodes()
                    : item instanceof MapItem ? ((MapItem) item).isEmpty()
                    : item instanceof ArrayItem ? ((ArrayItem) item).isEmpty() : item.getStringValue().isEmpty();
            if (!empty) {
                result.add(item);
            }
        }
        return new SequenceExtent(result).iterate();
    }

    public Expression copy() {
        return new WherePopulated(contentOp.getChildExpression().copy());
    }
}

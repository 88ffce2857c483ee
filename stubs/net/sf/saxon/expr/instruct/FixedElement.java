// Stand-in for the host engine's class net.sf.saxon.expr.instruct.FixedElement: a literal result element (or xsl:element
// with a fixed name), its content written inside it.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Untyped;

public class FixedElement extends ElementCreator {

    private final NodeName name;
    private final Operand contentOp;

    public FixedElement(NodeName name, Expression content) {
        this.name = name;
        contentOp = new Operand(this, content, OperandRole.ABSORB);
    }

    public Iterable<Operand> operands() {
        return operandList(contentOp);
    }

    public Expression getContentExpression() {
        return contentOp.getChildExpression();
    }

    public NodeName getElementName(XPathContext context, NodeInfo copiedNode) {
        return name;
    }

    public boolean createsNewNodes() {
        return true;
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        out.startElement(name, Untyped.getInstance(), getLocation(), 0);
        // No namespace declarations are written before the content, unlike Saxon, whose fixed
        // element emits its namespace bindings.
        out.startContent();
        getContentExpression().process(context);
        out.endElement();
        return null;
    }

    public Expression copy() {
        return new FixedElement(name, getContentExpression().copy());
    }
}

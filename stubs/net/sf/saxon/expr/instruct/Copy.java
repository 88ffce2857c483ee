// Stand-in for the host engine's class net.sf.saxon.expr.instruct.Copy: xsl:copy, a shallow copy of the context item
// (types preserved), with the content written inside a copied document or element.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.NamespaceIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.Type;

public class Copy extends ElementCreator {

    private final Operand contentOp;

    public Copy(Expression content) {
        contentOp = new Operand(this, content, OperandRole.ABSORB);
    }

    public Iterable<Operand> operands() {
        return operandList(contentOp);
    }

    public Expression getContentExpression() {
        return contentOp.getChildExpression();
    }

    public NodeName getElementName(XPathContext context, NodeInfo copiedNode) {
        return NameOfNode.makeName(copiedNode);
    }

    public boolean createsNewNodes() {
        return true;
    }

    public boolean isPreservingTypes() {
        return true;
    }

    /**
     * Fixed in this stub: validation is always preserve and namespaces always inherit, unlike
     * Saxon, where xsl:copy takes these settings from its own attributes.
     */
    public int getValidationAction() {
        return Validation.PRESERVE;
    }

    public ParseOptions getValidationOptions() {
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.PRESERVE);
        return options;
    }

    public boolean isInheritNamespacesToChildren() {
        return true;
    }

    /** The base URI of the copy: that of the node copied. */
    public String getNewBaseURI(XPathContext context, NodeInfo copiedNode) {
        return copiedNode.getBaseURI();
    }

    public void outputNamespaceNodes(XPathContext context, Receiver receiver, NodeName nameCode, NodeInfo copiedNode)
            throws XPathException {
        NamespaceIterator.sendNamespaces(copiedNode, receiver);
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        return processLeavingTail(context, context.getContextItem());
    }

    /** Copy the item: a document or element with the content inside, any other node or item as it is. */
    public TailCall processLeavingTail(XPathContext context, Item item) throws XPathException {
        SequenceReceiver out = context.getReceiver();
        if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ELEMENT) {
            NodeInfo node = (NodeInfo) item;
            out.startElement(NameOfNode.makeName(node), AnyType.getInstance(), getLocation(), 0);
            outputNamespaceNodes(context, out, null, node);
            out.startContent();
            getContentExpression().process(context);
            out.endElement();
        } else if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.DOCUMENT) {
            out.startDocument(0);
            getContentExpression().process(context);
            out.endDocument();
        } else {
            out.append(item);
        }
        return null;
    }

    public Expression copy() {
        return new Copy(getContentExpression().copy());
    }
}

package com.welromex.ee.update;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;
import com.welromex.ee.validate.SkipValidator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * An insert expression in the XQuery Update Facility
 */
public class InsertExpression extends BasicUpdatingExpression
{

    private int position;
    private int constructionMode;
    private boolean inheritNamespaces;
    private boolean preserveNamespaces;
    private Operand sourceOp;
    private Operand targetOp;

    /**
     * Create an insert expression
     *
     * @param source     expression defining the content of the nodes to be inserted
     * @param target     expression defining the target nodes relative to which the insertion is made
     * @param position   token code defining the position where the insertion takes place
     *                   (into, as first into, as last into, before, after)
     * @param constructionMode the validation mode used when constructing the inserted nodes
     * @param inherit    true if namespaces are to be inherited
     * @param preserve   true if namespaces are to be preserved
     */

    public InsertExpression(Expression source, Expression target, int position, int constructionMode, boolean inherit, boolean preserve) {
        this.sourceOp = new Operand(this, source, OperandRole.ABSORB);
        this.targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.position = position;
        this.constructionMode = constructionMode;
        inheritNamespaces = inherit;
        preserveNamespaces = preserve;
    }

    /**
     * Set the expression defining the content of the nodes to be inserted
     * @param sourceExpression the expression defining the content nodes
     */

    public void setSourceExpression(Expression sourceExpression) {
        sourceOp.setChildExpression(sourceExpression);
    }

    /**
     * Get the expression defining the content of the nodes to be inserted
     *
     * @return the expression defining the content of the nodes to be inserted
     */

    public Expression getSourceExpression() {
        return sourceOp.getChildExpression();
    }

    /**
     * Set the expression defining the target node for the insertion
     *
     * @param targetExpression the expression defining the target node for the insertion, positioned relative to this node
     */

    public void setTargetExpression(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    /**
     * Get the expression defining the target node for the insertion
     *
     * @return the expression defining the target node for the insertion, positioned relative to this node
     */

    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }

    /**
     * Get the operands of this expression: source and target
     *
     * @return an iterator over the operands, that is, the source and target expressions
     */

    public Iterable<Operand> operands() {
        return operandList(sourceOp, targetOp);
    }

    /**
     * Type-check the expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // Children are type-checked first, so the target checks below see the rewritten child
        // expressions.
        typeCheckChildren(visitor, contextItemType);
        RoleDiagnostic role = new RoleDiagnostic(10, "insert", 1);
        role.setErrorCode("XUDY0027");

        // This check and the one that follows together require exactly one target. This one raises
        // XUDY0027 for an empty target. The next one raises XUTY0005 or XUTY0006 for more than one
        // item, or for a non-node.
        setTargetExpression(TypeChecker.staticTypeCheck(getTargetExpression(), SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor));

        // A fresh role is used so that the second check does not report the XUDY0027 code set
        // above.
        role = new RoleDiagnostic(10, "insert", 1);
        // positions 118 and 119 are the "before" and "after" insertions
        role.setErrorCode(position == 118 || position == 119 ? "XUTY0006" : "XUTY0005");
        setTargetExpression(TypeChecker.staticTypeCheck(getTargetExpression(), SequenceType.OPTIONAL_NODE, false, role, visitor));
        return this;
    }

    /**
     * Both operands are deep-copied and the location is carried over. Position, construction mode
     * and the namespace flags are plain values.
     */
    public Expression copy() {
        InsertExpression exp = new InsertExpression(getSourceExpression().copy(),
                                                    getTargetExpression().copy(),
                                                    position,
                                                    constructionMode,
                                                    inheritNamespaces, preserveNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Export expression structure in XML format
     *
     * @param out the expression presenter used for this
     */
    @Override
    public void export(ExpressionPresenter out) {
        out.startElement("insert", this);
        // The position token code is used as an index into Token.tokens, so it must be a valid
        // token code.
        out.emitAttribute("position", Token.tokens[(position)]);
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        getSourceExpression().export(out);
        getTargetExpression().export(out);
        out.endElement();
    }

    /**
     * Add the insert actions to a pending update list
     *
     * @param context the dynamic evaluation context
     * @param pul     the pending update list to which the action is to be added
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        List<Item> content = new ArrayList<Item>();

        // evaluateItem is enough here because the type checks limit the target to at most one
        // node. A null still raises XUDY0027 at run time.
        NodeInfo target = (NodeInfo) getTargetExpression().evaluateItem(context);
        if (target == null) {
            XPathException e = new XPathException("Target of insert expression must not be empty", "XUDY0027");
            e.setLocation(getLocation());
            e.setXPathContext(context);
            throw e;
        }

        int kind = target.getNodeKind();
        if (position == 118 || position == 119) {
            if (kind != Type.ELEMENT && kind != Type.TEXT && kind != Type.COMMENT && kind != Type.PROCESSING_INSTRUCTION) {
                XPathException e = new XPathException("When inserting before or after a node, that node must be an element, text, comment, or processing-instruction node", "XUTY0006");
                e.setLocation(getLocation());
                e.setXPathContext(context);
                throw e;
            }
        } else {
            if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
                XPathException e = new XPathException("When inserting into a target node, that node must be an element or document node", "XUTY0005");
                e.setLocation(getLocation());
                e.setXPathContext(context);
                throw e;
            }
        }

        // For "before" and "after", the node that changes is the target's parent. For "into"
        // forms, it is the target itself, which is already known to be non-null.
        NodeInfo parent = (position == 118 || position == 119 ? target.getParent() : target);

        if (parent == null) {
            XPathException err = new XPathException(
                    "When inserting before or after a node, that node must have a parent", "XUDY0029");
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }

        // Only the parent is tested for updatability, because both attribute and child insertions
        // are made on it.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException(
                    "Target node of insert expression is not updateable", "SXUP0081");
            err.setLocation(getLocation());
            err.setXPathContext(context);
            throw err;
        }


        // Attributes must form a prefix of the source sequence. For example, (@a, @b, <c/>) is
        // accepted, while (<c/>, @a) fails with XUTY0004 when @a is reached.
        boolean foundNonAttribute = false;
        SequenceIterator iter = getSourceExpression().iterate(context);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                if (foundNonAttribute) {
                    XPathException err = new XPathException(
                            "Attributes must precede non-attributes in the list of nodes to be inserted", "XUTY0004");
                    err.setLocation(getLocation());
                    err.setXPathContext(context);
                    throw err;
                }
                // Attributes can only go on an element. The error code depends on whether that
                // element would be the target or the target's parent.
                if (parent.getNodeKind() != Type.ELEMENT) {
                    if (position == 118 || position == 119) {
                        XPathException err = new XPathException(
                                "When inserting an attribute before or after a node, that node must have a parent and the parent must be an element", "XUDY0030");
                        err.setLocation(getLocation());
                        err.setXPathContext(context);
                        throw err;
                    } else {
                        XPathException err = new XPathException(
                                "When inserting an attribute into a target node, the target node must be an element", "XUTY0022");
                        err.setLocation(getLocation());
                        err.setXPathContext(context);
                        throw err;
                    }
                }

                // The attribute node itself is not inserted. Only its name, type annotation,
                // string value and ID/IDREF status are passed to the action.
                final NodeInfo copiedNode = ((NodeInfo) item);

                int properties = 0;
                SimpleType attributeType;
                // Under strip mode, or when the parent is untyped, the attribute loses its type
                // and becomes xs:untypedAtomic. No ID/IDREF bits are set in that case.
                if (constructionMode == Validation.STRIP || Untyped.getInstance().equals(parent.getSchemaType())) {
                    attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                } else {
                    attributeType = (SimpleType) copiedNode.getSchemaType();
                    // property bits marking the attribute as an ID / IDREF
                    if (copiedNode.isId() || ("id".equals(copiedNode.getLocalPart()) && NamespaceConstant.XML.equals(copiedNode.getURI()))) {
                        properties |= 0x800;
                    }
                    if (copiedNode.isIdref()) {
                        properties |= 0x1000;
                    }
                }

                try {
                    // This constructor may throw. Location and context are added only where the
                    // exception does not already carry them.
                    InsertAttributeAction action = new InsertAttributeAction(parent,
                            NameOfNode.makeName(copiedNode),
                            attributeType, copiedNode.getStringValue(), properties);
                    action.setOriginator(this);
                    ((PendingUpdateListImpl) pul).add(action);

                } catch (XPathException e) {
                    e.maybeSetLocation(getLocation());
                    e.maybeSetContext(context);
                    throw e;
                }
            } else {
                foundNonAttribute = true;
                content.add(item);
            }
        }

        // If the source held only attributes, no InsertAction is queued.
        if (!content.isEmpty()) {
            // construct a list of the nodes to be inserted
            InsertAction action;
            // The builder comes from the parent, so the copied nodes are built as the same tree
            // model as the node they will join.
            Builder builder = ((MutableNodeInfo)parent).newBuilder();
            Controller controller = context.getController();
            builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setHostLanguage(getHostLanguage());
            builder.setPipelineConfiguration(pipe);

            Receiver r = builder;

            // This uses the same strip/untyped rule as attributes: element and text content is
            // built without type annotations.
            if (constructionMode == Validation.STRIP || Untyped.getInstance().equals(parent.getSchemaType())) {
                r = new SkipValidator(r);
            }
            TreeReceiver out = new TreeReceiver(r);

            out.setPipelineConfiguration(pipe);
            out.open();
            // The items are appended under a temporary document node. The inserted nodes are the
            // new children of that document, not the original source items.
            out.startDocument(0);
            // copy options: 2 copies all namespaces, 0 copies none
            int copyNs = (preserveNamespaces ? 2 : 0);
            for (Item n : content) {
                out.append(n, getLocation(), copyNs);
            }
            out.endDocument();
            out.close();
            NodeInfo root = builder.getCurrentRoot();

            AxisIterator top = root.iterateAxis(AxisInfo.CHILD);
            SequenceExtent extent = new SequenceExtent(top);
            int len = extent.getLength();
            NodeInfo[] array = new NodeInfo[len];
            for (int i = 0; i < len; i++) {
                array[i] = (NodeInfo) extent.itemAt(i);
            }
            // The action records the target, not the parent, so "before" and "after" can be placed
            // relative to the sibling.
            action = new InsertAction(array, (MutableNodeInfo) target, position, inheritNamespaces);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);
        }
    }

	public ExpressionCompiler getExpressionCompiler() {
		return new InterpretedExpressionCompiler();
	}

}

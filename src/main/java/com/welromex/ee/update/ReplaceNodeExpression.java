/*
 * Builds an updating expression that replaces one target node with a sequence of new nodes by
 * adding an action to a pending update list, never by changing the tree at once. typeCheck narrows
 * the target statically, and evaluatePendingUpdates runs the dynamic checks on the target, its
 * kind and its parent. An attribute target gathers the replacement attributes into one attribute
 * collection for a ReplaceAttributeAction. Any other target has its replacement copied into a
 * fresh tree made by the parent's own builder, and the top-level nodes of that tree go to a
 * ReplaceNodeAction. The construction mode and the parent's schema type together decide whether
 * the new content is untyped.
 */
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
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
  * Replace Node Expression: "replace node <oldNode> with <newNode>"
  * This is an updating expression
  */

public class ReplaceNodeExpression extends BasicUpdatingExpression {

    /**
     * Wrapped in an Operand whose parent is this expression, so that setTargetExp swaps the child
     * expression in place inside the tree.
     */
    private Operand targetOp;
    private Operand replacementOp;
    /**
     * Compared against Validation.STRIP at run time; it is passed on by copy so that a copy types
     * its content the same way.
     */
    private int constructionMode;

    /**
     * Create a node replacement expression
     *
     * @param target the node to be replaced
     * @param replacement the nodes to replace it with
     * @param constructionMode the construction mode; Validation.STRIP causes the replacement to be untyped
     */

    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode) {
        // The target is only inspected as a node, while the replacement is absorbed, because its
        // items are copied into new nodes.
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.ABSORB);
        this.constructionMode = constructionMode;
    }

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    public void setTargetExp(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    public Expression getReplacementExp() {
        return replacementOp.getChildExpression();
    }

    public void setReplacementExp(Expression replacement) {
        replacementOp.setChildExpression(replacement);
    }

    /**
     * Get the immediate sub-expressions of this expression.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    @Override
    public Iterable<Operand> operands() {
        // Yields target first, then replacement, which is the same order that copy and export use.
        return operandList(targetOp, replacementOp);
    }


    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo)
            throws XPathException {
        // Children are checked first so that the static checks below see their inferred types.
        typeCheckChildren(visitor, contextInfo);

        RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUDY0027");
        // A target that is statically empty fails here with XUDY0027; one that may be empty is
        // checked again at run time by the null test in evaluatePendingUpdates.
        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(),
                SequenceType.NON_EMPTY_SEQUENCE,
                false, role, visitor));
        // The target must be exactly one node. This will be checked, if it fails to be a node, at run-time
        role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        // Because this check runs after the non-empty check, the two together require exactly one
        // node, and each failure reports its own error code.
        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(),
                SequenceType.OPTIONAL_NODE,
                false, role, visitor));

        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    @Override
    public Expression copy() {
        ReplaceNodeExpression exp = new ReplaceNodeExpression(
                getTargetExp().copy(),
                getReplacementExp().copy(), constructionMode);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public void export(ExpressionPresenter out) {
        out.startElement("replaceNodes", this);
        getTargetExp().export(out);
        getReplacementExp().export(out);
        out.endElement();
    }

    /**
     * Process an updating expression at run time
     *
     * @param context the run-time evaluation context
     * @param pul     the pending update list to be augmented with the pending updates defined
     *                in this expression
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {

        List<Item> content = new ArrayList<Item>();
        // The static checks allow at most one node, so evaluateItem returns that node, or null for
        // an empty target.
        NodeInfo target = (NodeInfo) getTargetExp().evaluateItem(context);
        if (target == null) {
            XPathException err = new XPathException("Target of replace expression must not be empty", "XUDY0027");
            err.setLocation(getLocation());
            throw err;
        }

        // Namespace and document nodes are rejected with XUTY0008, but every other kind continues.
        int kind = target.getNodeKind();
        if (kind == Type.NAMESPACE) {
            XPathException err = new XPathException("Target of replace expression must not be a namespace node", "XUTY0008");
            err.setLocation(getLocation());
            throw err;
        } else if (kind == Type.DOCUMENT) {
            XPathException err = new XPathException("Target of replace expression must not be a document node", "XUTY0008");
            err.setLocation(getLocation());
            throw err;
        }
        // A parent is needed because both actions work through it, and the replacement tree is
        // built by its builder.
        NodeInfo parent = target.getParent();
        if (parent == null) {
            XPathException err = new XPathException("Target node of replace expression has no parent", "XUDY0009");
            err.setLocation(getLocation());
            throw err;
        }

        // The parent must be mutable, since every later step casts it to MutableNodeInfo.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            err.setLocation(getLocation());
            throw err;
        }
        if (kind == Type.ATTRIBUTE) {
            SequenceIterator iter = getReplacementExp().iterate(context);
            AttributeCollectionImpl atts = new AttributeCollectionImpl(context.getConfiguration());
            Item item;
            while ((item = iter.next()) != null) {
                // Any atomic value or non-attribute node fails with XUTY0011 at the first bad
                // item, and the attributes gathered before it are dropped.
                boolean isAttribute = item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE;
                if (!isAttribute) {
                    XPathException err = new XPathException("The replacement nodes for an attribute must all be attributes", "XUTY0011");
                    err.setLocation(getLocation());
                    throw err;
                }
                NodeInfo att = (NodeInfo) item;
                int properties = 0;
                SimpleType attributeType;
                // When stripping, or when the parent is untyped, each attribute becomes
                // untypedAtomic and no ID or IDREF flags are set. Otherwise it keeps its own type
                // and flags.
                if (constructionMode == Validation.STRIP ||
                        Untyped.getInstance().equals(parent.getSchemaType())) {
                    attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                } else {
                    attributeType = (SimpleType) att.getSchemaType();
                    // An attribute named xml:id counts as an ID even when isId reports false.
                    if (att.isId() ||
                            (att.getLocalPart().equals("id") && att.getURI().equals(NamespaceConstant.XML))) {
                        // ID property
                        properties |= 0x800;
                    }
                    if (att.isIdref()) {
                        // IDREF property
                        properties |= 0x1000;
                    }
                }
                // Only the name, type and string value are copied into the collection, so the
                // source attribute node is not itself attached.
                atts.addAttribute(NameOfNode.makeName(att),
                        attributeType, att.getStringValue(), getLocation(), properties);
            }
            // One action covers all the attributes; an empty replacement gives an empty
            // collection.
            ReplaceAttributeAction action = new ReplaceAttributeAction(parent, target, atts);
            action.setOriginator(this);
            ((PendingUpdateListImpl)pul).add(action);
        } else {
            SequenceIterator iter = getReplacementExp().iterate(context);
            Item item;
            while ((item = iter.next()) != null) {
                // Replacing a non-attribute node accepts atomic values and non-attribute nodes,
                // but the first attribute item fails with XUTY0010.
                if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE) {
                    XPathException err = new XPathException("An attribute node cannot replace a node that is not itself an attribute", "XUTY0010");
                    err.setLocation(getLocation());
                    throw err;
                }
                content.add(item);
            }
            // For example, `replace node $x with ()` gathers no items and gives an action with a
            // zero-length array, which removes the target.
            if (content.isEmpty()) {
                // replacement is empty, so it behaves like delete
                try {
                    ReplaceNodeAction action = new ReplaceNodeAction(new NodeImpl[0],
                            (MutableNodeInfo) target);
                    action.setOriginator(this);
                    ((PendingUpdateListImpl)pul).add(action);
                } catch (XPathException e) {
                    e.maybeSetLocation(getLocation());
                    e.maybeSetContext(context);
                    throw e;
                }
            } else {
                // Building with the parent's own builder makes the new nodes part of the same
                // mutable tree implementation as the target.
                Builder builder = ((MutableNodeInfo) parent).newBuilder();
                Controller controller = context.getController();
                builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setHostLanguage(getHostLanguage());
                builder.setPipelineConfiguration(pipe);
                Receiver receiver = builder;
                // This is the same untyped rule as for attributes; SkipValidator sits between the
                // tree receiver and the builder.
                if (constructionMode == Validation.STRIP ||
                        Untyped.getInstance().equals(parent.getSchemaType())) {
                    receiver = new SkipValidator(receiver);
                }
                // TreeReceiver lets whole items, both nodes and atomic values, be appended. The
                // enclosing document node gives them a single temporary root.
                TreeReceiver out = new TreeReceiver(receiver);
                out.setPipelineConfiguration(pipe);
                out.open();
                out.startDocument(0);
                for (Item n : content) {
                    out.append(n, getLocation(), 2);
                }
                out.endDocument();
                out.close();
                // The root is only a container, and its children become the replacement nodes.
                NodeInfo root = builder.getCurrentRoot();

                // child axis
                AxisIterator top = root.iterateAxis((byte) 3);
                // The child axis keeps document order, so the array lists the new nodes in the
                // order the replacement expression produced them.
                SequenceExtent extent = new SequenceExtent(top);
                int len = extent.getLength();
                NodeInfo[] array = new NodeInfo[len];
                for (int i = 0; i < len; i++) {
                    array[i] = (NodeInfo) extent.itemAt(i);
                }

                try {
                    // Errors raised while making the action get this expression's location and the
                    // context only where they carry none already.
                    ReplaceNodeAction action = new ReplaceNodeAction(array, (MutableNodeInfo) target);
                    action.setOriginator(this);
                    ((PendingUpdateListImpl)pul).add(action);
                } catch (XPathException e) {
                    e.maybeSetLocation(getLocation());
                    e.maybeSetContext(context);
                    throw e;
                }
            }
        }
    }

    @Override
    public ExpressionCompiler getExpressionCompiler() {
        // Updating expressions are always run through the interpreter, not compiled to bytecode.
        return new InterpretedExpressionCompiler();
    }

}

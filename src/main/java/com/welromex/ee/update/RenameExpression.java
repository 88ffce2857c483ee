package com.welromex.ee.update;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;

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
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * An rename expression in the XQuery Update Facility
 */
public class RenameExpression extends BasicUpdatingExpression
{

    private NamespaceResolver nsContext;
    private String defaultNamespace;
    private Operand nameOp;
    private Operand targetOp;

    /**
     * Create a rename expression
     *
     * @param target     expression defining the node whose name is to be changed
     * @param name       expression defining the new name
     * @param nsContext  the namespace resolver for the expression
     * @param defaultNamespace the default namespace for this element (null if the default namespace is not defined)
     */

    public RenameExpression(Expression target, Expression name, NamespaceResolver nsContext, String defaultNamespace) {
        this.nameOp = new Operand(this, name, OperandRole.SINGLE_ATOMIC);
        this.targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.nsContext = nsContext;
        // A missing default namespace is stored as "", so later string comparisons never meet
        // null. It is only used for unprefixed element names.
        this.defaultNamespace = (defaultNamespace == null ? "" : defaultNamespace);
    }

    /**
     * Get the expression defining the target node for the rename
     *
     * @return  the expression defining the target node. Note that the target expression is evaluated
     * to ensure that it selects exactly one node, but the evaluation context for this expression is
     * not the target node itself. For example, (//x/(¶,y)) can be used to rename the y child of every
     * x element. This potentially leads to confusion when a rename expression occurs inside
     * a predicate, when position() refers to the target selection (//x/y) rather than to the rename
     * expression
     */

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    /**
     * Set the expression defining the target expression
     *
     * @param targetExpression the expression defining the target node. Note that the target expression is evaluated
     * to ensure that it selects exactly one node, but the evaluation context for this expression is
     * not the target node itself. For example, (//x/(¶,y)) can be used to rename the y child of every
     * x element. This potentially leads to confusion when a rename expression occurs inside
     * a predicate, when position() refers to the target selection (//x/y) rather than to the rename
     * expression
     */

    public void setTargetExp(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    /**
     * Get the expression supplying the new name
     *
     * @return the expression supplying the new name
     */

    public Expression getNameExp() {
        return nameOp.getChildExpression();
    }

    /**
     * Set the expression defining the name expression
     *
     * @param nameExpression expression defining the name expression
     */

    public void setNameExp(Expression nameExpression) {
        nameOp.setChildExpression(nameExpression);
    }

    public Iterable<Operand> operands() {
        // The operand order is target first, then name.
        return operandList(targetOp, nameOp);
    }


    /**
     * Type-check the expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        typeCheckChildren(visitor, contextItemType);
        RoleDiagnostic role = new RoleDiagnostic(10, "insert", 1);
        role.setErrorCode("XUDY0027");

        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(), SequenceType.NON_EMPTY_SEQUENCE, false, role, visitor));

        role = new RoleDiagnostic(10, "rename", 0);
        role.setErrorCode("XUTY0012");
        setTargetExp(TypeChecker.staticTypeCheck(getTargetExp(), SequenceType.OPTIONAL_NODE, false, role, visitor));

        RoleDiagnostic nameRole = new RoleDiagnostic(10, "rename", 1);
        nameRole.setErrorCode("XPTY0004");

        // The name must be a single atomic value.
        setNameExp(TypeChecker.staticTypeCheck(getNameExp(), SequenceType.SINGLE_ATOMIC, false, nameRole, visitor));
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        ItemType supplied = getNameExp().getItemType();
        // This rejects the name at compile time only when all three relationship tests return 4.
        // Any other static type is left to the run-time branches.
        if (th.relationship(supplied, BuiltInAtomicType.STRING) == 4
                && th.relationship(supplied, BuiltInAtomicType.UNTYPED_ATOMIC) == 4
                && th.relationship(supplied, BuiltInAtomicType.QNAME) == 4) {
            XPathException de = new XPathException("The new name must be a string, QName, or untypedAtomic");
            de.setErrorCode("XPTY0004");
            de.setIsTypeError(true);
            de.setLocation(getLocation());
            throw de;
        }

        return this;
    }

    public Expression copy() {
        RenameExpression exp = new RenameExpression(getTargetExp().copy(), getNameExp().copy(), nsContext, defaultNamespace);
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
        out.startElement("rename", this);
        getTargetExp().export(out);
        getNameExp().export(out);
        out.endElement();
    }

    /**
     * Add this update action to a pending update list
     *
     * @param context the dynamic context at the point where the update action is encountered
     * @param pul     the pending update list to which the action is to be added
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // find the node to be renamed

        NodeInfo node = (NodeInfo) getTargetExp().evaluateItem(context);
        // A non-updatable node is rejected here before its kind is examined.
        if (!(node instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Node to be renamed is not an updateable node", "SXUP0081");
            err.setLocation(getLocation());
            throw err;
        }
        int nodeKind = node.getNodeKind();
        if (nodeKind != Type.ELEMENT && nodeKind != Type.ATTRIBUTE && nodeKind != Type.PROCESSING_INSTRUCTION) {
            XPathException err = new XPathException(
                    "Node to be renamed is not an element, attribute, or processing-instruction", "XUTY0012");
            err.setLocation(getLocation());
            throw err;
        }

        // extract the new name and namespace from the supplied expression

        String localName;
        String prefix;
        String uri;
        // parse the supplied name
        AtomicValue nameValue = (AtomicValue) getNameExp().evaluateItem(context);

        // Any StringValue is parsed as a lexical QName. For example, "p:item" gives prefix "p" and
        // local name "item", and "item" gives an empty prefix.
        if (nameValue instanceof StringValue) {
            CharSequence rawName = nameValue.getStringValueCS();
            try {
                String[] parts = NameChecker.getQNameParts(rawName);
                prefix = parts[0];
                localName = parts[1];
            } catch (QNameException e) {
                XPathException err = new XPathException(
                        "Invalid node name. " + e.getMessage(), "XQDY0074", getLocation());
                err.setXPathContext(context);
                throw err;
            }

            // take the namespace from the in-scope namespaces

            if (prefix.isEmpty()) {
                // An unprefixed element takes the default namespace. An unprefixed attribute or
                // processing instruction is in no namespace.
                uri = (nodeKind == Type.ELEMENT ? defaultNamespace : "");
            } else {
                // The prefix is resolved against the expression's static namespace context, not
                // the target node's in-scope namespaces.
                uri = nsContext.getURIForPrefix(prefix, true);
                if (uri == null) {
                    XPathException err = new XPathException(
                            "Undeclared prefix in new node name: " + prefix, "XQDY0074", getLocation());
                    err.setXPathContext(context);
                    throw err;
                }
            }
        } else if (nameValue instanceof QNameValue) {
            localName = ((QNameValue) nameValue).getLocalName();
            uri = ((QNameValue) nameValue).getNamespaceURI();
            prefix = ((QNameValue) nameValue).getPrefix();

        } else {
            XPathException err = new XPathException("Computed element name has incorrect type");
            err.setErrorCode("XPTY0004");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocation(getLocation());
            throw err;
        }

        // A name in no namespace never keeps a prefix. For example, a QName with prefix "p" and an
        // empty URI becomes an unprefixed name.
        if (uri.isEmpty()) {
            prefix = "";
        }

        // This keeps the reserved prefix "xmlns" out of the new name.
        if (prefix.equals("xmlns")) {
            prefix = "x-xmlns";
        }

        // a processing instruction cannot be in a namespace

        if (nodeKind == Type.PROCESSING_INSTRUCTION && (prefix.length() > 0 || uri.length() > 0)) {
            XPathException err = new XPathException("Processing instruction cannot be in a namespace");
            err.setErrorCode("XUDY0025");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocation(getLocation());
            throw err;
        }

        // check the namespace

        NodeName name = new FingerprintedQName(prefix, uri, localName);

        // Namespace bindings are checked on the element itself, or on an attribute's parent.
        // Processing instructions skip the check.
        NodeInfo targetNode = node;
        if (nodeKind == Type.ATTRIBUTE) {
            targetNode = node.getParent();
        } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
            targetNode = null;
        }

        // Unprefixed attributes are skipped because they never use the default namespace. Elements
        // are checked even when the prefix is empty, since the default binding applies to them.
        // For example, if p is bound to urn:a in scope, renaming to p:x in urn:b fails with
        // XUDY0023. An existing empty binding never conflicts.
        if (targetNode != null && (nodeKind == Type.ELEMENT || prefix.length() != 0)) {
            NamespaceResolver nr = new InscopeNamespaceResolver(targetNode);
            String existingURI = nr.getURIForPrefix(prefix, true);
            if (existingURI != null && existingURI.length() != 0 && !existingURI.equals(uri)) {
                XPathException err = new XPathException("New name conflicts with existing namespace binding");
                err.setErrorCode("XUDY0023");
                err.setIsTypeError(true);
                err.setXPathContext(context);
                err.setLocation(getLocation());
                throw err;
            }
        }

        try {
            // A failure while building the action gets this expression's location and context only
            // where it has none already.
            RenameAction action = new RenameAction(node, name);
            action.setOriginator(this);
            ((PendingUpdateListImpl) pul).add(action);

        } catch (XPathException e) {
            e.maybeSetLocation(getLocation());
            e.maybeSetContext(context);
            throw e;
        }
    }

	public ExpressionCompiler getExpressionCompiler() {
		return new InterpretedExpressionCompiler();
	}

}

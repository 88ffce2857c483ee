// Stand-in for the host engine's class net.sf.saxon.expr.Operand.
package net.sf.saxon.expr;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;

public class Operand {

    private final Expression parent;
    private Expression child;
    private final OperandRole role;
    private OperandUsage usage;

    public Operand(Expression parent, Expression child, OperandRole role) {
        this.parent = parent;
        this.child = child;
        this.role = role;
        usage = role.getUsage();
        if (child != null) {
            child.setParentExpression(parent);
        }
    }

    public Expression getChildExpression() {
        return child;
    }

    public void setChildExpression(Expression child) {
        if (child.getRetainedStaticContext() == null && parent.getRetainedStaticContext() != null) {
            child.setRetainedStaticContext(parent.getRetainedStaticContext());
        }
        child.setParentExpression(parent);
        this.child = child;
    }

    public OperandRole getOperandRole() {
        return role;
    }

    public OperandUsage getUsage() {
        return usage;
    }

    public void setUsage(OperandUsage usage) {
        this.usage = usage;
    }

    /** True if the operand is evaluated with the focus of its parent. */
    public boolean hasSameFocus() {
        return (role.getProperties() & OperandRole.USES_NEW_FOCUS) == 0;
    }

    /** True if the operand's items become the focus of another operand. */
    public boolean setsNewFocus() {
        return (role.getProperties() & OperandRole.SETS_NEW_FOCUS) != 0;
    }

    /** True if the operand may be evaluated more than once for one evaluation of its parent. */
    public boolean isEvaluatedRepeatedly() {
        return (role.getProperties() & OperandRole.HIGHER_ORDER) != 0;
    }

    /** True if the operand is one of several branches of which one is evaluated. */
    public boolean isInChoiceGroup() {
        return (role.getProperties() & OperandRole.IN_CHOICE_GROUP) != 0;
    }

    public void typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(child.typeCheck(visitor, contextInfo));
    }

    public void optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        setChildExpression(child.optimize(visitor, contextInfo));
    }
}

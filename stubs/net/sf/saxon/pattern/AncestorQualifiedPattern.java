// Stand-in for the host engine's class net.sf.saxon.pattern.AncestorQualifiedPattern: upper/base (parent axis) or
// upper//base (ancestor axis).
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class AncestorQualifiedPattern extends Pattern {

    private final Operand basePattern;
    private final Operand upperPattern;
    private final int upwardsAxis;

    public AncestorQualifiedPattern(Pattern base, Pattern upper, int axis) {
        basePattern = new Operand(this, base, OperandRole.INSPECT);
        upperPattern = new Operand(this, upper, OperandRole.INSPECT);
        upwardsAxis = axis;
    }

    public Iterable<Operand> operands() {
        return operandList(basePattern, upperPattern);
    }

    public Pattern getBasePattern() {
        return (Pattern) basePattern.getChildExpression();
    }

    public Pattern getUpperPattern() {
        return (Pattern) upperPattern.getChildExpression();
    }

    public int getUpwardsAxis() {
        return upwardsAxis;
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!getBasePattern().matches(item, context)) {
            return false;
        }
        for (NodeInfo up = ((NodeInfo) item).getParent(); up != null; up = up.getParent()) {
            if (getUpperPattern().matches(up, context)) {
                return true;
            }
            if (upwardsAxis == AxisInfo.PARENT) {
                return false;
            }
        }
        return false;
    }

    /** In streaming, the upper pattern may be the anchor itself. */
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        if (!getBasePattern().matches(node, context)) {
            return false;
        }
        for (NodeInfo up = node.getParent(); up != null; up = up.getParent()) {
            if (getUpperPattern().matchesBeneathAnchor(up, anchor, context)) {
                return true;
            }
            if (upwardsAxis == AxisInfo.PARENT || up == anchor) {
                return false;
            }
        }
        return false;
    }

    public ItemType getItemType() {
        return getBasePattern().getItemType();
    }

    public String toString() {
        return getUpperPattern() + (upwardsAxis == AxisInfo.PARENT ? "/" : "//") + getBasePattern();
    }

    public Expression copy() {
        return new AncestorQualifiedPattern((Pattern) getBasePattern().copy(), (Pattern) getUpperPattern().copy(), upwardsAxis);
    }
}

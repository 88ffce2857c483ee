// Stand-in for the host engine's class net.sf.saxon.expr.AxisExpression: a step from the context node.
package net.sf.saxon.expr;

import java.util.Objects;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ItemType;

public class AxisExpression extends Expression {

    private final byte axis;
    private final NodeTest test;

    public AxisExpression(byte axis, NodeTest nodeTest) {
        this.axis = axis;
        this.test = nodeTest;
    }

    public byte getAxis() {
        return axis;
    }

    public NodeTest getNodeTest() {
        return test;
    }

    public ItemType getItemType() {
        // With no test, this stub gives any node for every axis, while Saxon narrows the type by
        // the axis's principal node kind, so the attribute axis gives attribute nodes.
        return test == null ? AnyNodeTest.getInstance() : test;
    }

    /** The step as a pattern: its node test, under the anchor when anchored (child or attribute: as parent). */
    public Pattern toPattern(Configuration config, boolean anchored) throws XPathException {
        Pattern base = new NodeTestPattern((NodeTest) getItemType());
        return anchored ? SlashExpression.qualify(base, AnchorPattern.getInstance(), axis) : base;
    }

    /** Equal when stepping along the same axis with an equal test. */
    public boolean equals(Object other) {
        return other instanceof AxisExpression && ((AxisExpression) other).axis == axis
                && Objects.equals(((AxisExpression) other).test, test);
    }

    public int hashCode() {
        return axis ^ Objects.hashCode(test);
    }

    public String toString() {
        return axis == AxisInfo.ATTRIBUTE || axis == AxisInfo.CHILD ? String.valueOf(test) : AxisInfo.axisName[axis] + "::" + test;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item for an axis step is not a node", item == null ? "XPDY0002" : "XPTY0020");
        }
        AxisIterator base = ((NodeInfo) item).iterateAxis(axis);
        return () -> {
            for (NodeInfo node; (node = base.next()) != null; ) {
                if (test == null || test.matchesNode(node)) {
                    return node;
                }
            }
            return null;
        };
    }

    /** From each node of the context (the context document when none is given), an arc along the axis. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet context = pathMapNodeSet != null ? pathMapNodeSet
                : new PathMap.PathMapNodeSet(pathMap.getContextDocumentRoot());
        PathMap.PathMapNodeSet result = new PathMap.PathMapNodeSet();
        for (PathMap.PathMapNode node : context) {
            result.add(node.createArc(axis, (NodeTest) getItemType()));
        }
        return result;
    }

    public Expression copy() {
        return new AxisExpression(axis, test);
    }

    /** The axis by name, and the kind of node that the node test takes (a name test is not written). */
    public void export(ExpressionPresenter out) {
        out.startElement("axis", this);
        out.emitAttribute("name", AxisInfo.axisName[axis]);
        out.emitAttribute("kind", test.getPrimitiveType() + "");
        out.endElement();
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.SlashExpression: evaluates the step for each item of the start.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SlashExpression extends Expression {

    private final Operand start;
    private final Operand step;

    public SlashExpression(Expression start, Expression step) {
        this.start = new Operand(this, start, OperandRole.INSPECT);
        this.step = new Operand(this, step, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(start, step);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> result = new ArrayList<Item>();
        SequenceIterator base = start.getChildExpression().iterate(context);
        for (Item item; (item = base.next()) != null; ) {
            XPathContext inner = context.newMinorContext();
            inner.setContextItem(item);
            SequenceIterator iter = step.getChildExpression().iterate(inner);
            for (Item r; (r = iter.next()) != null; ) {
                // A result equal to one already kept is dropped, and the rest stay in the order
                // they were reached, with no sort. XPath requires the nodes of a path in document
                // order, and the host puts them in that order.
                if (!result.contains(r)) {
                    result.add(r);
                }
            }
        }
        return new SequenceExtent(result).iterate();
    }

    /** The step's paths go on from the nodes that the start reaches. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return step.getChildExpression().addToPathMap(pathMap, start.getChildExpression().addToPathMap(pathMap, pathMapNodeSet));
    }

    /** A path of steps along the child, attribute and descendant axes as a pattern. */
    public Pattern toPattern(Configuration config, boolean anchored) throws XPathException {
        if (!(step.getChildExpression() instanceof AxisExpression)) {
            return super.toPattern(config, anchored);
        }
        AxisExpression s = (AxisExpression) step.getChildExpression();
        return qualify(new NodeTestPattern((NodeTest) s.getItemType()), start.getChildExpression().toPattern(config, anchored),
                s.getAxis());
    }

    /** The nodes of the base pattern reached along the axis from a node of the upper pattern. */
    static Pattern qualify(Pattern base, Pattern upper, int axis) throws XPathException {
        if (axis == AxisInfo.CHILD || axis == AxisInfo.ATTRIBUTE) {
            return new AncestorQualifiedPattern(base, upper, AxisInfo.PARENT);
        } else if (axis == AxisInfo.DESCENDANT) {
            return new AncestorQualifiedPattern(base, upper, AxisInfo.ANCESTOR);
        }
        throw new XPathException("The " + AxisInfo.axisName[axis] + " axis cannot be used in a pattern", "XTSE0340");
    }

    public Expression copy() {
        return new SlashExpression(start.getChildExpression().copy(), step.getChildExpression().copy());
    }
}

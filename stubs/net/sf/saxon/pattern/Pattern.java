// Stand-in for the host engine's class net.sf.saxon.pattern.Pattern: an XSLT match pattern. As an expression its
// effective boolean value says whether it matches the context item.
package net.sf.saxon.pattern;

import com.welromex.ee.stream.Sweep;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

public abstract class Pattern extends Expression {

    /** Pattern text is read by the host's XSLT compiler, which the stand-in does not include. */
    public static Pattern make(String pattern, StaticContext env, PackageData packageData) throws XPathException {
        throw new XPathException("The host stand-in does not read pattern text: " + pattern, "XTSE0340");
    }

    public abstract boolean matches(Item item, XPathContext context) throws XPathException;

    /** Matches the node, looking no higher than the anchor; the stand-in's patterns do not look upwards past it. */
    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        return matches(node, context);
    }

    /** Whether matching reads nothing below the node: no part of the pattern (a predicate) moves the stream. */
    public boolean isMotionless(boolean allowExtensions) {
        for (Operand o : operands()) {
            if (o.getChildExpression().getSweep() != Sweep.MOTIONLESS) {
                return false;
            }
        }
        return true;
    }

    /** The type of the items matched: a node test, or any item. */
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    /** The fingerprint of the one name that a matching node has, or -1. */
    public int getFingerprint() {
        return getItemType() instanceof NodeTest ? ((NodeTest) getItemType()).getFingerprint() : -1;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return matches(context.getContextItem(), context);
    }
}

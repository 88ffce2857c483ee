// Stand-in for the host engine's class net.sf.saxon.pattern.Pattern: an XSLT match pattern. As an expression its
// effective boolean value says whether it matches the context item.
package net.sf.saxon.pattern;

import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

public abstract class Pattern extends Expression {

    /**
     * Pattern text is read by the host's XSLT compiler, which the stand-in does not include; it reads an element name
     * test or "*" only, with predicates that its expression parser reads.
     */
    public static Pattern make(String pattern, StaticContext env, PackageData packageData) throws XPathException {
        Matcher m = java.util.regex.Pattern.compile("\\s*(\\*|[\\p{L}_][\\w.\\-]*)(.*)", java.util.regex.Pattern.DOTALL).matcher(pattern);
        if (!m.matches()) {
            throw new XPathException("The host stand-in reads no pattern but a name test or * with predicates: " + pattern, "XTSE0340");
        }
        Pattern result = new NodeTestPattern(m.group(1).equals("*") ? NodeKindTest.ELEMENT
                : new NameTest(Type.ELEMENT, "", m.group(1), env.getConfiguration().getNamePool()));
        List<Expression> predicates = new ArrayList<Expression>();
        Expression e = new XPathParser().parse("." + m.group(2), 0, Tokenizer.EOF, env);
        for (; e instanceof FilterExpression; e = e.operands().iterator().next().getChildExpression()) {
            Iterator<Operand> operands = e.operands().iterator();
            operands.next();
            predicates.add(0, operands.next().getChildExpression());
        }
        if (!(e instanceof ContextItemExpression)) {
            throw new XPathException("The host stand-in reads no pattern but a name test or * with predicates: " + pattern, "XTSE0340");
        }
        for (Expression predicate : predicates) {
            result = new PatternWithPredicate(result, predicate);
        }
        return result;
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

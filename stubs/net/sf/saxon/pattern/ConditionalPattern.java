// Stand-in for the host engine's class net.sf.saxon.pattern.ConditionalPattern: the pattern of the first condition that
// is true (the conditions evaluated with the anchor, or the node, as context item); no node where none is.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public class ConditionalPattern extends Pattern {

    private final Expression[] conditions;
    private final Pattern[] patterns;

    public ConditionalPattern(Expression[] conditions, Pattern[] patterns) {
        this.conditions = conditions;
        this.patterns = patterns;
    }

    private Pattern select(Item focus, XPathContext context) throws XPathException {
        XPathContext c = context.newMinorContext();
        c.setContextItem(focus);
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i].effectiveBooleanValue(c)) {
                return patterns[i];
            }
        }
        return null;
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        Pattern p = select(item, context);
        return p != null && p.matches(item, context);
    }

    public boolean matchesBeneathAnchor(NodeInfo node, NodeInfo anchor, XPathContext context) throws XPathException {
        Pattern p = select(anchor == null ? node : anchor, context);
        return p != null && p.matchesBeneathAnchor(node, anchor, context);
    }

    public Expression copy() {
        // Unlike Saxon's copy, the copy shares this pattern's condition and pattern arrays and
        // their contents instead of copying each one.
        return new ConditionalPattern(conditions, patterns);
    }
}

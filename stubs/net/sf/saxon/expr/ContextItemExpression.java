// Stand-in for the host engine's class net.sf.saxon.expr.ContextItemExpression.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

public class ContextItemExpression extends Expression {

    /** What is known of the context item; the stand-in does not keep it. */
    public void setStaticInfo(ContextItemStaticInfo info) {
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            throw new XPathException("The context item is absent", "XPDY0002");
        }
        return item;
    }

    /** As a pattern: the anchor node when anchored, else any node. */
    public Pattern toPattern(Configuration config, boolean anchored) {
        return anchored ? AnchorPattern.getInstance() : new NodeTestPattern(AnyNodeTest.getInstance());
    }

    /** The nodes of the focus, or the context document when none is given. */
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return pathMapNodeSet != null ? pathMapNodeSet : new PathMap.PathMapNodeSet(pathMap.getContextDocumentRoot());
    }

    public Expression copy() {
        return new ContextItemExpression();
    }
}

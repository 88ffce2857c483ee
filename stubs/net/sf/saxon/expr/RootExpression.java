// Stand-in for the host engine's class net.sf.saxon.expr.RootExpression: "/", the root of the context node's tree,
// which must be a document node.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

public class RootExpression extends Expression {

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (!(item instanceof NodeInfo)) {
            throw new XPathException("The context item for / is not a node", item == null ? "XPDY0002" : "XPTY0020");
        }
        NodeInfo root = ((NodeInfo) item).getRoot();
        if (root.getNodeKind() != Type.DOCUMENT) {
            throw new XPathException("The root of the tree containing the context item is not a document node", "XPDY0050");
        }
        return root;
    }

    public Pattern toPattern(Configuration config, boolean anchored) {
        return new NodeTestPattern(NodeKindTest.DOCUMENT);
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        return new PathMap.PathMapNodeSet(pathMap.getContextDocumentRoot());
    }

    public Expression copy() {
        return new RootExpression();
    }
}

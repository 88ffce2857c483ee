// Stand-in for the host engine's class net.sf.saxon.expr.parser.PromotionOffer: an offer to move a subexpression
// out of a loop; the stand-in's optimizer makes none.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.trans.XPathException;

public class PromotionOffer {

    public int action;

    /** The stand-in's offers take no expression out of its place: null, the expression stays. */
    public Expression accept(Expression child) throws XPathException {
        return null;
    }
}

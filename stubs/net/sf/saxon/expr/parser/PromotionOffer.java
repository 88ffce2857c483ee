// Stand-in for the host engine's class net.sf.saxon.expr.parser.PromotionOffer: an offer to move a subexpression
// out of a loop; the stand-in's optimizer makes none.
package net.sf.saxon.expr.parser;

public class PromotionOffer {

    public int action;
}

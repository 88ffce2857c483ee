/*
 * Subclasses the general comparison only to control copying and export, and leaves comparison
 * itself to the superclass.
 */
package com.welromex.ee.optim;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.trace.ExpressionPresenter;

/**
 * The general comparison of the enterprise edition: it compares as the host's does, and is exported with its
 * operator and comparer so that a package loader makes it again.
 */
public class GeneralComparisonEE extends GeneralComparison {

    public GeneralComparisonEE(Expression lhs, int op, Expression rhs) {
        super(lhs, op, rhs);
    }

    public Expression copy() {
        // Operands are copied deeply and the atomic comparer is carried over, so the copy compares
        // exactly as this one does.
        GeneralComparisonEE gc = new GeneralComparisonEE(getLhsExpression().copy(), operator, getRhsExpression().copy());
        gc.setAtomicComparer(getAtomicComparer());
        return gc;
    }

    public void export(ExpressionPresenter out) {
        out.startElement("gcEE", this);
        // The operator is written as its token text and the comparer in its saved form, so both
        // can be rebuilt; the left operand follows, then the right.
        out.emitAttribute("op", Token.tokens[operator]);
        out.emitAttribute("comp", getAtomicComparer().save());
        getLhsExpression().export(out);
        getRhsExpression().export(out);
        out.endElement();
    }
}

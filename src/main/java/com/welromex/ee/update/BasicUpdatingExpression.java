/*
 * Common base of the XQuery Update expressions that change nodes rather than return values. It
 * marks itself updating with an empty static cardinality. The parse-time check walks every
 * operand, recursing first, and rejects any operand that is itself updating with XUST0001.
 * Evaluating one as a value through iterate always fails with XUST0001. The real work of a
 * subclass is adding actions to a pending update list.
 */
package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The base class of the updating expressions of XQuery Update (insert, delete, replace, rename).
 * They deliver no value: their effect is the actions they add to a pending update list in
 * evaluatePendingUpdates.
 */
public abstract class BasicUpdatingExpression extends Expression {

    public boolean isUpdatingExpression() {
        return true;
    }

    public int computeCardinality() {
        // An updating expression contributes no items, so its static cardinality is the empty
        // sequence.
        return StaticProperty.EMPTY;
    }

    /**
     * The operands of a basic updating expression must not themselves be updating expressions
     *
     * @throws XPathException XUST0001 if one of them is
     */
    public void checkForUpdatingSubexpressions() throws XPathException {
        for (Operand o : operands()) {
            Expression sub = o.getChildExpression();
            // The recursion runs before the operand itself is tested, so an offending expression
            // nested deeper inside the operand is reported first.
            sub.checkForUpdatingSubexpressions();
            if (sub.isUpdatingExpression()) {
                XPathException err = new XPathException(
                        "An updating expression cannot be used as an operand of another updating expression", "XUST0001");
                // The error points at the offending operand, not at this expression.
                err.setLocation(sub.getLocation());
                throw err;
            }
        }
    }

    /**
     * An updating expression has no value; evaluating it as a value is an error
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Always throws. A caller that needs a value here has put an updating expression where
        // only a simple expression may go.
        XPathException err = new XPathException(
                "An updating expression cannot be evaluated where a value is required", "XUST0001");
        err.setLocation(getLocation());
        throw err;
    }
}

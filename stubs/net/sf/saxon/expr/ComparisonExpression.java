// Stand-in for the host engine's interface net.sf.saxon.expr.ComparisonExpression.
package net.sf.saxon.expr;

import net.sf.saxon.expr.sort.AtomicComparer;

public interface ComparisonExpression {

    Expression getLhsExpression();

    Expression getRhsExpression();

    AtomicComparer getAtomicComparer();

    /** The operator as it applies to two single values: Token.FEQ for "=". */
    int getSingletonOperator();
}

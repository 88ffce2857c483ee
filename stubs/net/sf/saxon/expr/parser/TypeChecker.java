// Stand-in for the host engine's class net.sf.saxon.expr.parser.TypeChecker: static type checking is the host's
// work; the stand-in returns the expression as it is and leaves the checks to run time.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.SequenceType;

public class TypeChecker {

    public static Expression staticTypeCheck(Expression supplied, SequenceType req, boolean backwardsCompatible,
                                             RoleDiagnostic role, ExpressionVisitor visitor) {
        return supplied;
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExpressionTool.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;

public class ExpressionTool {

    public static void copyLocationInfo(Expression from, Expression to) {
        to.setLocation(from.getLocation());
        to.setRetainedStaticContext(from.getRetainedStaticContext());
    }

    /** Updating expressions, the empty sequence, and error(). */
    public static boolean isAllowedInUpdatingContext(Expression exp) {
        return exp.isUpdatingExpression()
                || (exp instanceof Literal && ((Literal) exp).getValue().getLength() == 0)
                || exp.getClass().getSimpleName().equals("Error");
    }
}

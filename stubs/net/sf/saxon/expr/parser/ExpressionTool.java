// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExpressionTool.
package net.sf.saxon.expr.parser;

import java.util.Arrays;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.SequenceExtent;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DecimalValue;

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

    /** The effective boolean value: false for (), true for a node first, else that of a single atomic value. */
    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        Item first = iterator.next();
        if (first == null) {
            return false;
        } else if (first instanceof NodeInfo) {
            return true;
        } else if (iterator.next() != null) {
            throw new XPathException("Effective boolean value is not defined for a sequence of two or more atomic values");
        } else if (first instanceof BooleanValue) {
            return ((BooleanValue) first).getBooleanValue();
        } else if (first instanceof DecimalValue) {
            return ((DecimalValue) first).getDecimalValue().signum() != 0;
        }
        // Every other item reaches this string test in this stub, so a numeric value that is not a
        // DecimalValue counts as true whenever its string is non-empty, and dates or QNames are
        // accepted; Saxon gives false for numeric zero and NaN and raises an error for atomic
        // types that have no effective boolean value.
        return !first.getStringValue().isEmpty();
    }

    /** The value of the expression, read to its end. */
    public static Sequence eagerEvaluate(Expression exp, XPathContext context) throws XPathException {
        return new SequenceExtent(exp.iterate(context));
    }

    /** The value of the expression; the stand-in reads it to its end whatever the evaluation mode. */
    public static Sequence evaluate(Expression exp, int evaluationMode, XPathContext context, int ref) throws XPathException {
        return eagerEvaluate(exp, context);
    }

    /** True if the expression refers to one of the variables. */
    public static boolean dependsOnVariable(Expression exp, Binding[] bindings) {
        if (exp instanceof VariableReference && Arrays.asList(bindings).contains(((VariableReference) exp).getBinding())) {
            return true;
        }
        for (Operand o : exp.operands()) {
            if (dependsOnVariable(o.getChildExpression(), bindings)) {
                return true;
            }
        }
        return false;
    }
}

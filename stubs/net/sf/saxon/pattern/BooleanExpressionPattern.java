// Stand-in for the host engine's class net.sf.saxon.pattern.BooleanExpressionPattern: matches an item when the
// expression is true with the item as the focus.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

public class BooleanExpressionPattern extends Pattern {

    private final Operand expression;

    public BooleanExpressionPattern(Expression expression) {
        this.expression = new Operand(this, expression, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(expression);
    }

    public Expression getExpression() {
        return expression.getChildExpression();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        XPathContext c = context.newMinorContext();
        c.setCurrentIterator(new ManualIterator(item));
        return getExpression().effectiveBooleanValue(c);
    }

    public Expression copy() {
        return new BooleanExpressionPattern(getExpression().copy());
    }
}

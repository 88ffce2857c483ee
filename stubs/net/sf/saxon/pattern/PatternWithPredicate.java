// Stand-in for the host engine's class net.sf.saxon.pattern.PatternWithPredicate: base[predicate], the predicate
// evaluated with the node as the focus at position 1.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.ItemType;

public class PatternWithPredicate extends Pattern {

    private final Operand basePattern;
    private final Operand predicate;

    public PatternWithPredicate(Pattern basePattern, Expression predicate) {
        this.basePattern = new Operand(this, basePattern, OperandRole.INSPECT);
        this.predicate = new Operand(this, predicate, OperandRole.INSPECT);
    }

    public Iterable<Operand> operands() {
        return operandList(basePattern, predicate);
    }

    public Pattern getBasePattern() {
        return (Pattern) basePattern.getChildExpression();
    }

    public Expression getPredicate() {
        return predicate.getChildExpression();
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        if (!getBasePattern().matches(item, context)) {
            return false;
        }
        XPathContext c = context.newMinorContext();
        c.setCurrentIterator(new ManualIterator(item));
        return getPredicate().effectiveBooleanValue(c);
    }

    public ItemType getItemType() {
        return getBasePattern().getItemType();
    }

    public String toString() {
        return getBasePattern() + "[" + getPredicate() + "]";
    }

    public Expression copy() {
        return new PatternWithPredicate((Pattern) getBasePattern().copy(), getPredicate().copy());
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.CastExpression: "base cast as type", with its base
// already atomized.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;

public class CastExpression extends Expression {

    private final Operand base;
    private final AtomicType targetType;
    private final boolean allowEmpty;

    public CastExpression(Expression base, AtomicType targetType, boolean allowEmpty) {
        this.base = new Operand(this, base, OperandRole.SINGLE_ATOMIC);
        this.targetType = targetType;
        this.allowEmpty = allowEmpty;
    }

    public Iterable<Operand> operands() {
        return operandList(base);
    }

    public Expression getBaseExpression() {
        return base.getChildExpression();
    }

    public AtomicType getTargetType() {
        return targetType;
    }

    /** The stand-in does not fix the converter at compile time: it is chosen from each value's type. */
    public Converter getConverter() {
        return null;
    }

    /** The stand-in casts to no QName type, so it keeps no namespaces. */
    public NamespaceResolver getNamespaceResolver() {
        return null;
    }

    protected int computeCardinality() {
        return allowEmpty ? StaticProperty.ALLOWS_ZERO_OR_ONE : StaticProperty.EXACTLY_ONE;
    }

    public ItemType getItemType() {
        return targetType;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue value = (AtomicValue) getBaseExpression().evaluateItem(context);
        if (value == null) {
            if (allowEmpty) {
                return null;
            }
            throw new XPathException("An empty sequence is not allowed as the value of the cast", "XPTY0004");
        }
        Converter converter = context.getConfiguration().getConversionRules().getConverter(value.getPrimitiveType(), targetType);
        if (converter == null) {
            throw new XPathException("Casting " + value + " to " + targetType + " is not permitted", "XPTY0004");
        }
        return converter.convert(value).asAtomic();
    }

    public Expression copy() {
        return new CastExpression(getBaseExpression().copy(), targetType, allowEmpty);
    }
}

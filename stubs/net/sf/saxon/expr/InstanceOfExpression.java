// Stand-in for the host engine's class net.sf.saxon.expr.InstanceOfExpression: "E instance of T", true when the value
// of E has the cardinality of T and each of its items is of T's item type.
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

public class InstanceOfExpression extends UnaryExpression {

    private final SequenceType targetType;

    public InstanceOfExpression(Expression source, SequenceType target) {
        super(source);
        targetType = target;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        SequenceIterator iter = getBaseExpression().iterate(context);
        int count = 0;
        for (Item item; (item = iter.next()) != null; count++) {
            if (!matches(item)) {
                return false;
            }
        }
        int cardinality = targetType.getCardinality();
        return count == 0 ? (cardinality & StaticProperty.ALLOWS_ZERO) != 0
                : count == 1 || (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    private boolean matches(Item item) {
        Object type = targetType.getPrimaryType();
        if (type instanceof NodeTest) {
            return item instanceof NodeInfo && ((NodeTest) type).matchesNode((NodeInfo) item);
        } else if (item instanceof AtomicValue) {
            for (SchemaType t = ((AtomicValue) item).getItemType(); t != null; t = t.getBaseType()) {
                if (t == type) {
                    return true;
                }
            }
        }
        // Function items, maps and arrays match only item() here; Saxon also matches them against
        // function, map and array types.
        return type == AnyItemType.getInstance();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public Expression copy() {
        return new InstanceOfExpression(getBaseExpression().copy(), targetType);
    }
}

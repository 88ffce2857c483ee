// Stand-in for the host engine's class net.sf.saxon.expr.Atomizer: data() of its operand; a node of the stand-in's
// untyped trees gives its string value as xs:untypedAtomic.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;

public class Atomizer extends UnaryExpression {

    public Atomizer(Expression sequence) {
        super(sequence);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List<Item> values = new ArrayList<Item>();
        SequenceIterator iter = getBaseExpression().iterate(context);
        for (Item item; (item = iter.next()) != null; ) {
            // Any item that is not atomic, function items included, becomes xs:untypedAtomic here,
            // while Saxon raises FOTY0013 for a function item and atomizes the members of an
            // array.
            values.add(item instanceof AtomicValue ? item : new UntypedAtomicValue(item.getStringValue()));
        }
        return new SequenceExtent(values).iterate();
    }

    public Expression copy() {
        return new Atomizer(getBaseExpression().copy());
    }
}

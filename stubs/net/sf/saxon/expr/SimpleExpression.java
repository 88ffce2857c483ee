// Stand-in for the host engine's class net.sf.saxon.expr.SimpleExpression: an expression whose value comes from its
// call method, given the values of its arguments.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public abstract class SimpleExpression extends Expression {

    /**
     * Nothing in this stub adds to this list, so call always receives a zero-length array; the
     * host's class fills it through setArguments.
     */
    private final List<Operand> arguments = new ArrayList<Operand>();

    public Iterable<Operand> operands() {
        return arguments;
    }

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] values = new Sequence[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new SequenceExtent(arguments.get(i).getChildExpression().iterate(context));
        }
        return call(context, values).iterate();
    }

    /** The stand-in's simple expressions have no arguments and no state to copy. */
    public Expression copy() {
        return this;
    }
}

// Stand-in for the host engine's dynamic function call: evaluates the function item and calls it on the arguments.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class DynamicFunctionCall extends Expression {

    private final Operand target;
    private final List<Operand> args = new ArrayList<Operand>();

    public DynamicFunctionCall(Expression target, Expression[] arguments) {
        this.target = new Operand(this, target, OperandRole.INSPECT);
        for (Expression arg : arguments) {
            args.add(new Operand(this, arg, OperandRole.INSPECT));
        }
    }

    public Iterable<Operand> operands() {
        List<Operand> all = new ArrayList<Operand>(args);
        all.add(0, target);
        return all;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item f = target.getChildExpression().evaluateItem(context);
        if (!(f instanceof Function)) {
            throw new XPathException("The target of a dynamic function call is not a function item", "XPTY0004");
        }
        // The argument count is not checked against the function's arity, and no argument is
        // converted to its parameter type, while XPath raises XPTY0004 when the count differs and
        // applies the function conversion rules to each argument.
        Sequence[] values = new Sequence[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new SequenceExtent(args.get(i).getChildExpression().iterate(context));
        }
        return ((Function) f).call(context, values).iterate();
    }

    public Expression copy() {
        Expression[] a = new Expression[args.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = args.get(i).getChildExpression().copy();
        }
        return new DynamicFunctionCall(target.getChildExpression().copy(), a);
    }
}

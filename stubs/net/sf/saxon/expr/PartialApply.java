// Stand-in for the host engine's class net.sf.saxon.expr.PartialApply: a function item made by binding some
// arguments of another (null marks an argument left open, "?").
package net.sf.saxon.expr;

import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class PartialApply extends Expression {

    private final Operand base;
    private final Expression[] boundArguments;

    public PartialApply(Expression base, Expression[] boundArguments) {
        this.base = new Operand(this, base, OperandRole.INSPECT);
        this.boundArguments = boundArguments;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        // A value that is not a function fails here with a ClassCastException; Saxon raises a type
        // error.
        Function f = (Function) base.getChildExpression().evaluateItem(context);
        Sequence[] bound = new Sequence[boundArguments.length];
        int open = 0;
        for (int i = 0; i < bound.length; i++) {
            if (boundArguments[i] == null) {
                open++;
            } else {
                bound[i] = new SequenceExtent(boundArguments[i].iterate(context));
            }
        }
        return new CallableFunction(open, "partially applied function", (c, args) -> {
            Sequence[] all = bound.clone();
            for (int i = 0, a = 0; i < all.length; i++) {
                if (all[i] == null) {
                    all[i] = args[a++];
                }
            }
            return f.call(c, all);
        });
    }

    public Expression copy() {
        return new PartialApply(base.getChildExpression().copy(), boundArguments.clone());
    }
}

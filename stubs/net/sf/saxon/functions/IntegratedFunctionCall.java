// Stand-in for the host engine's class net.sf.saxon.functions.IntegratedFunctionCall: a call of an extension function
// in an expression tree; the arguments are evaluated and handed to the call.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class IntegratedFunctionCall extends Expression {

    private final StructuredQName name;
    private final ExtensionFunctionCall function;
    private final List<Operand> args = new ArrayList<Operand>();

    public IntegratedFunctionCall(StructuredQName name, ExtensionFunctionCall function, Expression[] arguments) {
        this.name = name;
        this.function = function;
        for (Expression arg : arguments) {
            args.add(new Operand(this, arg, OperandRole.INSPECT));
        }
    }

    public StructuredQName getFunctionName() {
        return name;
    }

    public Expression getArg(int n) {
        return args.get(n).getChildExpression();
    }

    public ExtensionFunctionCall getFunction() {
        return function;
    }

    public Iterable<Operand> operands() {
        return args;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] values = new Sequence[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new SequenceExtent(args.get(i).getChildExpression().iterate(context));
        }
        Sequence result = function.call(context, values);
        return result == null ? () -> null : result.iterate();
    }

    public Expression copy() {
        Expression[] a = new Expression[args.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = args.get(i).getChildExpression().copy();
        }
        return new IntegratedFunctionCall(name, function, a);
    }
}

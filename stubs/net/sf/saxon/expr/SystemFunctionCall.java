// Stand-in for the host engine's class net.sf.saxon.expr.SystemFunctionCall: a call on a built-in function.
package net.sf.saxon.expr;

import java.util.Arrays;

import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SystemFunctionCall extends FunctionCall {

    private final SystemFunction target;

    public SystemFunctionCall(SystemFunction target, Expression[] args) {
        super(args);
        this.target = target;
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isInstance(target);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Expression[] args = getArguments();
        Sequence[] values = new Sequence[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = new SequenceExtent(args[i].iterate(context));
        }
        return target.call(context, values).iterate();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(target.getFunctionName()).append('(');
        for (Expression arg : getArguments()) {
            sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(arg);
        }
        return sb.append(')').toString();
    }

    /** Equal when calling the same function on equal arguments. */
    public boolean equals(Object other) {
        return other instanceof SystemFunctionCall && ((SystemFunctionCall) other).target.getClass() == target.getClass()
                && Arrays.equals(((SystemFunctionCall) other).getArguments(), getArguments());
    }

    public int hashCode() {
        return target.getClass().hashCode() ^ Arrays.hashCode(getArguments());
    }

    public Expression copy() {
        Expression[] args = getArguments();
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].copy();
        }
        return new SystemFunctionCall(target, args);
    }
}

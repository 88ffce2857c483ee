// Stand-in for the host engine's class net.sf.saxon.expr.SystemFunctionCall: a call on a built-in function.
package net.sf.saxon.expr;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.KeyFnCompiler;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

public class SystemFunctionCall extends Expression {

    private final SystemFunction target;
    private final List<Operand> arguments = new ArrayList<Operand>();

    public SystemFunctionCall(SystemFunction target, Expression... arguments) {
        this.target = target;
        for (Expression arg : arguments) {
            this.arguments.add(new Operand(this, arg, OperandRole.INSPECT));
        }
    }

    public Iterable<Operand> operands() {
        return arguments;
    }

    public boolean isCallOn(Class<? extends SystemFunction> function) {
        return function.isInstance(target);
    }

    public SystemFunction getTargetFunction() {
        return target;
    }

    public Expression getArg(int n) {
        return arguments.get(n).getChildExpression();
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        super.setRetainedStaticContext(rsc);
        target.setRetainedStaticContext(rsc);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Sequence[] values = new Sequence[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new SequenceExtent(getArg(i).iterate(context));
        }
        return target.call(context, values).iterate();
    }

    public Expression copy() {
        Expression[] args = new Expression[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i).copy();
        }
        return new SystemFunctionCall(target, args);
    }

    /** A call on key() has a byte-code compiler of the project's. */
    public ExpressionCompiler getExpressionCompiler() {
        return target instanceof KeyFn ? new KeyFnCompiler() : null;
    }
}

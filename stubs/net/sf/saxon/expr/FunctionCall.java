// Stand-in for the host engine's class net.sf.saxon.expr.FunctionCall: a call with its arguments as operands.
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

public abstract class FunctionCall extends Expression {

    private final List<Operand> arguments = new ArrayList<Operand>();

    protected FunctionCall(Expression[] args) {
        for (Expression arg : args) {
            arguments.add(new Operand(this, arg, OperandRole.INSPECT));
        }
    }

    public Iterable<Operand> operands() {
        return arguments;
    }

    public Expression getArg(int n) {
        return arguments.get(n).getChildExpression();
    }

    public Expression[] getArguments() {
        Expression[] args = new Expression[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getArg(i);
        }
        return args;
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.OperandRole: how an expression uses an operand.
package net.sf.saxon.expr;

public class OperandRole {

    public static final OperandRole SINGLE_ATOMIC = new OperandRole();
    public static final OperandRole INSPECT = new OperandRole();
    public static final OperandRole SAME_FOCUS_ACTION = new OperandRole();
}

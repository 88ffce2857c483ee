// Stand-in for the host engine's class net.sf.saxon.expr.OperandRole: how an expression uses an operand: its focus
// (property bits) and its usage.
package net.sf.saxon.expr;

import net.sf.saxon.value.SequenceType;

public class OperandRole {

    public static final int SETS_NEW_FOCUS = 1;
    public static final int USES_NEW_FOCUS = 2;
    public static final int HIGHER_ORDER = 4;
    public static final int IN_CHOICE_GROUP = 8;

    /**
     * This is the same as ABSORB here; Saxon's also requires a single atomic value.
     */
    public static final OperandRole SINGLE_ATOMIC = new OperandRole(0, OperandUsage.ABSORPTION);
    public static final OperandRole ABSORB = new OperandRole(0, OperandUsage.ABSORPTION);
    public static final OperandRole INSPECT = new OperandRole(0, OperandUsage.INSPECTION);
    public static final OperandRole SAME_FOCUS_ACTION = new OperandRole(0, OperandUsage.TRANSMISSION);
    public static final OperandRole FOCUS_CONTROLLING_SELECT = new OperandRole(SETS_NEW_FOCUS, OperandUsage.TRANSMISSION);
    public static final OperandRole FOCUS_CONTROLLED_ACTION =
            new OperandRole(USES_NEW_FOCUS | HIGHER_ORDER, OperandUsage.TRANSMISSION);

    private final int properties;
    private final OperandUsage usage;

    public OperandRole(int properties, OperandUsage usage) {
        this.properties = properties;
        this.usage = usage;
    }

    /** The stand-in checks no operand against its required type. */
    public OperandRole(int properties, OperandUsage usage, SequenceType requiredType) {
        this(properties, usage);
    }

    public int getProperties() {
        return properties;
    }

    public OperandUsage getUsage() {
        return usage;
    }
}

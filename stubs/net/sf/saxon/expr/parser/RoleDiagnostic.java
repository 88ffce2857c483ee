// Stand-in for the host engine's class net.sf.saxon.expr.parser.RoleDiagnostic: where a value's type is checked,
// for the messages and error code of a failed type check.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

public class RoleDiagnostic {

    public static final int FUNCTION = 0;

    private static final String[] ORDINALS = {"first", "second", "third"};

    private final int kind;
    private final String operation;
    private final int operand;
    private String errorCode = "XPTY0004";

    public RoleDiagnostic(int kind, String operation, int operand) {
        this.kind = kind;
        this.operation = operation;
        this.operand = operand;
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** What is checked, for example "the first operand of 'delete'". */
    public String getMessage() {
        String ordinal = operand < ORDINALS.length ? ORDINALS[operand] : (operand + 1) + "th";
        // Every kind except FUNCTION is worded as an operand here; Saxon words each kind of role
        // differently, for example variables and parameters.
        return kind == FUNCTION ? "the " + ordinal + " argument of " + operation + "()"
                : "the " + ordinal + " operand of '" + operation + "'";
    }

    public String composeErrorMessage(ItemType requiredItemType, UType suppliedItemType) {
        return "Required item type of " + getMessage() + " is " + requiredItemType + "; supplied value has item type "
                + suppliedItemType;
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.parser.RoleDiagnostic: where a value's type is checked,
// for messages of the host's static type checking, which the stand-in does not do.
package net.sf.saxon.expr.parser;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

public class RoleDiagnostic {

    public static final int FUNCTION = 0;

    private final String operation;
    private final int operand;

    public RoleDiagnostic(int kind, String operation, int operand) {
        this.operation = operation;
        this.operand = operand;
    }

    /** Where the value is used: the stand-in knows only function arguments. */
    public String getMessage() {
        return "argument " + (operand + 1) + " of " + operation + "()";
    }

    public String composeErrorMessage(ItemType requiredItemType, UType suppliedItemType) {
        return "Required item type of " + getMessage() + " is " + requiredItemType + "; supplied value has item type "
                + suppliedItemType;
    }

    public void setErrorCode(String code) {
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.parser.RoleDiagnostic: where a value's type is checked,
// for messages of the host's static type checking, which the stand-in does not do.
package net.sf.saxon.expr.parser;

public class RoleDiagnostic {

    public static final int FUNCTION = 0;

    public RoleDiagnostic(int kind, String operation, int operand) {
    }

    public void setErrorCode(String code) {
    }
}

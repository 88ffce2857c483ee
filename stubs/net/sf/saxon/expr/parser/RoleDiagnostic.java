// Stand-in for the host engine's class net.sf.saxon.expr.parser.RoleDiagnostic.
package net.sf.saxon.expr.parser;

public class RoleDiagnostic {

    private final String operation;
    private String errorCode = "XPTY0004";

    public RoleDiagnostic(int kind, String operation, int operand) {
        this.operation = operation;
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExplicitLocation.
package net.sf.saxon.expr.parser;

public class ExplicitLocation implements Location {

    public static final ExplicitLocation UNKNOWN_LOCATION = new ExplicitLocation();

    private final String systemId;
    private final int lineNumber;
    private final int columnNumber;

    private ExplicitLocation() {
        this(null, -1, -1);
    }

    public ExplicitLocation(String systemId, int lineNumber, int columnNumber) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}

// Stand-in for the host engine's class net.sf.saxon.type.ValidationFailure.
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.value.AtomicValue;

public class ValidationFailure implements ConversionResult, Invalidity {

    private final String message;
    private String errorCode = "FORG0001";
    private String constraintReference;
    private String constraintName;
    private int schemaPart = -1;
    private SourceLocator locator;
    private String path;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public ValidationFailure(ValidationException exception) {
        this.message = exception.getMessage();
        this.locator = exception.getLocator();
    }

    public String getMessage() {
        return message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** Names the rule broken, for example part 1, cvc-elt clause 1. */
    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        constraintReference = constraintName + "." + clause;
    }

    public int getSchemaPart() {
        return schemaPart;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public String getConstraintReference() {
        return constraintReference;
    }

    /** Set the path to the node found invalid, for example /order[1]/item[2]. */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The stand-in keeps no separate context path. */
    public String getContextPath() {
        return null;
    }

    public String getSystemId() {
        return locator == null ? null : locator.getSystemId();
    }

    public int getLineNumber() {
        return locator == null ? -1 : locator.getLineNumber();
    }

    public int getColumnNumber() {
        return locator == null ? -1 : locator.getColumnNumber();
    }

    public void setLocator(SourceLocator locator) {
        this.locator = locator;
    }

    public SourceLocator getLocator() {
        return locator;
    }

    public ValidationException makeException() {
        ValidationException e = new ValidationException(message);
        e.setLocator(locator);
        e.setErrorCode(errorCode);
        return e;
    }

    public AtomicValue asAtomic() throws ValidationException {
        throw makeException();
    }
}

// Stand-in for the host engine's class net.sf.saxon.type.ValidationFailure.
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.value.AtomicValue;

public class ValidationFailure implements ConversionResult {

    private final String message;
    private String errorCode = "FORG0001";
    private String constraintReference;
    private SourceLocator locator;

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

    /** Names the rule broken, for example part 1, cvc-elt clause 1. */
    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        constraintReference = constraintName + "." + clause;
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
        return e;
    }

    public AtomicValue asAtomic() throws ValidationException {
        throw makeException();
    }
}

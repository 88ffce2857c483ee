/*
 * Base of the validation filters. It holds the ValidationContext and the ConstraintChecker that
 * all filters of one episode share, and it sends every error to the context instead of throwing
 * it, so validation continues unless the context's listener gives up. The context must be set
 * before getConfiguration, getStartTagBuffer or any reporting method is used, since all of them
 * read it. reportIfInvalid turns the error count kept by the context into one exception at the
 * end.
 */
package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SimpleTypeChecker;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A filter in the validation pipeline: it passes events on, reporting validation errors to the shared
 * {@link ValidationContext} as it finds them.
 */
public abstract class ValidatingFilter extends ProxyReceiver {

    private ValidationContext validationContext;
    /**
     * Null until set; while it is null, validateSimpleValue records no ID or IDREF values.
     */
    private ConstraintChecker constraintChecker;

    protected ValidatingFilter(Receiver next) {
        super(next);
    }

    public void setValidationContext(ValidationContext context) {
        validationContext = context;
    }

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    public ConstraintChecker getConstraintChecker() {
        return constraintChecker;
    }

    /**
     * Get the buffer that holds the current start tag; it also resolves namespace prefixes
     *
     * @return the start tag buffer
     */
    public StartTagBufferEE getStartTagBuffer() {
        return validationContext.getStartTagBuffer();
    }

    protected EnterpriseConfiguration getConfiguration() {
        return validationContext.getConfiguration();
    }

    /**
     * Report a validation error
     *
     * @param failure the error
     * @param located true if the failure carries its own location (the one given is then used only if it has
     *                none), false if it is to be reported at the location given
     * @param location where the error was found
     * @throws XPathException if the error listener gives up
     */
    protected void reportValidationError(ValidationFailure failure, boolean located, Location location)
            throws XPathException {
        if (!located) {
            // With located false, the given location replaces any locator on the failure; with
            // true, the failure keeps its own. In both cases the location is also passed to the
            // context.
            failure.setLocator(location);
        }
        validationContext.reportError(failure, location);
    }

    /**
     * Report an error with a message
     *
     * @param message  the message
     * @param location where the error was found
     * @throws XPathException if the error listener gives up
     */
    protected void reportValidationError(String message, Location location) throws XPathException {
        reportValidationError(new ValidationFailure(message), false, location);
    }

    /**
     * Validate a value against a simple type, reporting any error, and pass valid ID and IDREF values to the
     * constraint checker
     *
     * @param type     the type
     * @param value    the value
     * @param what     what the value belongs to, for the message (for example "attribute @size")
     * @param location where the value is
     * @return true if valid
     * @throws XPathException if the error listener gives up
     */
    protected boolean validateSimpleValue(SimpleType type, String value, String what, Location location)
            throws XPathException {
        // The start tag buffer serves as the namespace context, so a prefixed value such as "p:x"
        // is resolved with the prefixes of the current element.
        String msg = SimpleTypeChecker.validate(type, value, getStartTagBuffer());
        // A non-null message means the value is invalid; it is reported as, for example, "Invalid
        // attribute @size: " followed by that message.
        if (msg != null) {
            reportValidationError("Invalid " + what + ": " + msg, location);
            return false;
        }
        if (constraintChecker != null) {
            // Only valid values reach the checker, and they are trimmed, so " a1 " and "a1" count
            // as the same ID.
            constraintChecker.checkValue(type, value.trim(), location);
        }
        return true;
    }

    /**
     * Fail the validation episode if any error was reported (outside an episode, none can have been)
     *
     * @throws ValidationException if errors were reported
     */
    protected void reportIfInvalid() throws ValidationException {
        // A filter with no context yet reports no errors and never throws.
        int n = validationContext == null ? 0 : validationContext.getErrorCount();
        if (n > 0) {
            // With n = 1 the message reads "one error was reported"; with n = 3 it reads "3 errors
            // were reported".
            throw new ValidationException("Validation failed: " + (n == 1 ? "one error was" : n + " errors were")
                    + " reported");
        }
    }
}

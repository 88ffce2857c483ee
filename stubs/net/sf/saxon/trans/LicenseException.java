// Stand-in for the host engine's class net.sf.saxon.trans.LicenseException: thrown where an unlicensed feature is used.
package net.sf.saxon.trans;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}

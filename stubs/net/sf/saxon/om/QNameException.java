// Stand-in for the host engine's class net.sf.saxon.om.QNameException.
package net.sf.saxon.om;

public class QNameException extends Exception {

    public QNameException(String message) {
        super(message);
    }
}

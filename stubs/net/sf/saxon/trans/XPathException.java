// Stand-in for the host engine's class net.sf.saxon.trans.XPathException.
package net.sf.saxon.trans;

public class XPathException extends Exception {

    public XPathException(String message) {
        super(message);
    }
}

// Stand-in for the host engine's class net.sf.saxon.trans.UncheckedXPathException.
package net.sf.saxon.trans;

public class UncheckedXPathException extends RuntimeException {

    private final XPathException cause;

    public UncheckedXPathException(XPathException cause) {
        super(cause.getMessage(), cause);
        this.cause = cause;
    }

    public XPathException getXPathException() {
        return cause;
    }
}

// Stand-in for the host engine's class net.sf.saxon.trans.XPathException.
package net.sf.saxon.trans;

import javax.xml.transform.TransformerException;

public class XPathException extends TransformerException {

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }
}

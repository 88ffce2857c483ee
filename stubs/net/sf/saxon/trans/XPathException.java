// Stand-in for the host engine's class net.sf.saxon.trans.XPathException.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;

import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;

public class XPathException extends TransformerException {

    private String errorCode;
    private Location location;
    private XPathContext context;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable cause) {
        super(cause);
    }

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public XPathException(String message, String errorCode, Location location) {
        this(message, errorCode);
        this.location = location;
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public String getErrorCodeLocalPart() {
        return errorCode;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void maybeSetLocation(Location here) {
        if (location == null) {
            location = here;
        }
    }

    public XPathContext getXPathContext() {
        return context;
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public void maybeSetContext(XPathContext context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * The flag is ignored in this stub, unlike Saxon, which records it and reports it through
     * isTypeError.
     */
    public void setIsTypeError(boolean is) {
    }

    /**
     * Ignored here as well; Saxon records it and reports it through isStaticError.
     */
    public void setIsStaticError(boolean is) {
    }

    /** The error code as a name in the error namespace, or null if there is none. */
    public StructuredQName getErrorCodeQName() {
        return errorCode == null ? null : new StructuredQName("err", "http://www.w3.org/2005/xqt-errors", errorCode);
    }

    public static XPathException makeXPathException(Exception e) {
        return e instanceof XPathException ? (XPathException) e : new XPathException(e);
    }

}

// Stand-in for the host engine's class net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener: passes each
// validation error to an ErrorListener as an exception.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

public class InvalidityHandlerWrappingErrorListener implements InvalidityHandler {

    private final ErrorListener listener;

    public InvalidityHandlerWrappingErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    public ErrorListener getErrorListener() {
        return listener;
    }

    public void startReporting(String systemId) {
    }

    public void reportInvalidity(Invalidity failure) throws XPathException {
        ValidationException e = new ValidationException(failure.getMessage());
        e.setErrorCode(failure.getErrorCode());
        e.setLocator(new ExplicitLocation(failure.getSystemId(), failure.getLineNumber(), failure.getColumnNumber()));
        try {
            listener.error(e);
        } catch (TransformerException t) {
            throw t instanceof XPathException ? (XPathException) t : new XPathException(t);
        }
    }

    public Sequence endReporting() {
        return null;
    }
}

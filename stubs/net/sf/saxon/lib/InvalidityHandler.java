// Stand-in for the host engine's interface net.sf.saxon.lib.InvalidityHandler: receives the validation errors of an
// episode, between startReporting and endReporting.
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface InvalidityHandler {

    void startReporting(String systemId) throws XPathException;

    void reportInvalidity(Invalidity failure) throws XPathException;

    /** What the handler made of the errors, or null. */
    Sequence endReporting() throws XPathException;
}

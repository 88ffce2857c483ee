// Stand-in for the host engine's class net.sf.saxon.type.MissingComponentException.
package net.sf.saxon.type;

import net.sf.saxon.trans.XPathException;

public class MissingComponentException extends XPathException {

    public MissingComponentException(String message) {
        super(message);
    }
}

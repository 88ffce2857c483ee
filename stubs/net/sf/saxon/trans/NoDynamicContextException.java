// Stand-in for the host engine's class net.sf.saxon.trans.NoDynamicContextException: a value needed the dynamic
// context (such as the implicit timezone) where there was none.
package net.sf.saxon.trans;

public class NoDynamicContextException extends XPathException {

    public NoDynamicContextException(String message) {
        super(message);
    }
}

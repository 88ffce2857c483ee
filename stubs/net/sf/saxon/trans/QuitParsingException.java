// Stand-in for the host engine's class net.sf.saxon.trans.QuitParsingException: thrown to stop parsing a document
// early.
package net.sf.saxon.trans;

public class QuitParsingException extends XPathException {

    public QuitParsingException() {
        super("The parse was stopped early");
    }
}

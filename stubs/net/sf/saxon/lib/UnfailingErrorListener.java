// Stand-in for the host engine's interface net.sf.saxon.lib.UnfailingErrorListener.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/** An error listener whose methods throw no checked exception; one that gives up throws UncheckedXPathException. */
public interface UnfailingErrorListener extends ErrorListener {

    void warning(TransformerException exception);

    void error(TransformerException exception);

    void fatalError(TransformerException exception);
}

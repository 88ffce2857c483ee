// Stand-in for the host engine's interface net.sf.saxon.expr.LastPositionFinder: an iterator that knows its length.
package net.sf.saxon.expr;

import net.sf.saxon.trans.XPathException;

public interface LastPositionFinder {

    int getLength() throws XPathException;
}

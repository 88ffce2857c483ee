// Stand-in for the host engine's interface net.sf.saxon.expr.Callable: something that can be called with arguments.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface Callable {

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}

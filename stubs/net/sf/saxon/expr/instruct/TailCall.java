// Stand-in for the host engine's interface net.sf.saxon.expr.instruct.TailCall: work left for the caller to do.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trans.XPathException;

public interface TailCall {

    TailCall processLeavingTail() throws XPathException;
}

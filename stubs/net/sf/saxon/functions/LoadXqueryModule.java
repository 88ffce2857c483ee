// Stand-in for the host engine's class net.sf.saxon.functions.LoadXqueryModule (fn:load-xquery-module), which the
// stand-in host, having no query compiler, cannot run.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class LoadXqueryModule extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        throw new XPathException("The stand-in host cannot load an XQuery module", "FOQM0006");
    }
}

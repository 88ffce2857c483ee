// Stand-in for the host engine's class net.sf.saxon.ma.json.SerializeJsonFn (serialize-json), which the stand-in host,
// having no JSON serializer, cannot run.
package net.sf.saxon.ma.json;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class SerializeJsonFn extends SystemFunction {

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Always throws here, whereas the host function serializes its argument as JSON.
        throw new XPathException("The stand-in host has no JSON serializer", "SENR0001");
    }
}

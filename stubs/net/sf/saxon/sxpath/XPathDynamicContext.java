// Stand-in for the host engine's class net.sf.saxon.sxpath.XPathDynamicContext: the context in which an
// XPathExpression is evaluated.
package net.sf.saxon.sxpath;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.URIResolver;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Sequence;

public class XPathDynamicContext {

    private final Map<XPathVariable, Sequence> variables = new HashMap<XPathVariable, Sequence>();
    final XPathContextMajor context;

    XPathDynamicContext(XPathContextMajor context) {
        this.context = context;
    }

    public void setVariable(XPathVariable variable, Sequence value) {
        // Only stored in the map here, and evaluation never reads it, so the value does not reach
        // the expression.
        variables.put(variable, value);
    }

    /** The resolver through which doc() reads documents during the evaluation. */
    public void setURIResolver(URIResolver resolver) {
        context.getController().setURIResolver(resolver);
    }
}

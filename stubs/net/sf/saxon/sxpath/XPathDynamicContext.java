// Stand-in for the host engine's class net.sf.saxon.sxpath.XPathDynamicContext.
package net.sf.saxon.sxpath;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.URIResolver;

import net.sf.saxon.om.Sequence;

public class XPathDynamicContext {

    private final Map<XPathVariable, Sequence> variables = new HashMap<XPathVariable, Sequence>();

    public void setVariable(XPathVariable variable, Sequence value) {
        variables.put(variable, value);
    }

    public void setURIResolver(URIResolver resolver) {
    }
}

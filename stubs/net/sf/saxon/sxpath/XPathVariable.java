// Stand-in for the host engine's class net.sf.saxon.sxpath.XPathVariable.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.Sequence;

public class XPathVariable {

    private Sequence defaultValue;

    public Sequence getDefaultValue() {
        return defaultValue;
    }
}

// Stand-in for the host engine's class net.sf.saxon.sxpath.XPathVariable.
package net.sf.saxon.sxpath;

import net.sf.saxon.om.Sequence;

public class XPathVariable {

    private Sequence defaultValue;

    public void setDefaultValue(Sequence value) {
        defaultValue = value;
    }

    public Sequence getDefaultValue() {
        return defaultValue;
    }
}

// Stand-in for the host engine's class net.sf.saxon.pattern.PatternOptimization: the pattern optimisation settings of
// an XSLT compilation; the host's own optimise nothing.
package net.sf.saxon.pattern;

import javax.xml.stream.XMLStreamWriter;

public class PatternOptimization {

    public boolean isOptimize() {
        return false;
    }

    /** The host's settings have nothing to write. */
    public void write(XMLStreamWriter out) {
    }
}

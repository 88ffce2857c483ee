// Stand-in for the host engine's class net.sf.saxon.style.Compilation: one compilation of a stylesheet, for an
// XSLT processor version (30 for 3.0).
package net.sf.saxon.style;

import net.sf.saxon.Configuration;

public class Compilation {

    private final Configuration config;
    private final int xsltVersion;

    public Compilation(Configuration config, int xsltVersion) {
        this.config = config;
        this.xsltVersion = xsltVersion;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getXsltVersion() {
        return xsltVersion;
    }
}

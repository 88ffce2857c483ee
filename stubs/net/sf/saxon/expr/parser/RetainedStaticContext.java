// Stand-in for the host engine's class net.sf.saxon.expr.parser.RetainedStaticContext.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;

public class RetainedStaticContext {

    private final Configuration config;
    private final int hostLanguage;

    public RetainedStaticContext(Configuration config, int hostLanguage) {
        this.config = config;
        this.hostLanguage = hostLanguage;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }
}

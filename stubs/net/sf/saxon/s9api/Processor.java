// Stand-in for the host engine's class net.sf.saxon.s9api.Processor: holds the configuration.
package net.sf.saxon.s9api;

import net.sf.saxon.Configuration;

public class Processor {

    private final Configuration config;

    public Processor(Configuration config) {
        this.config = config;
    }

    public Configuration getUnderlyingConfiguration() {
        return config;
    }

    public Object getConfigurationProperty(String name) {
        return config.getConfigurationProperty(name);
    }
}

// Stand-in for the host engine's class net.sf.saxon.event.PipelineConfiguration.
package net.sf.saxon.event;

import net.sf.saxon.Configuration;

public class PipelineConfiguration {

    private final Configuration config;

    public PipelineConfiguration(Configuration config) {
        this.config = config;
    }

    public void setHostLanguage(int language) {
    }

    public Configuration getConfiguration() {
        return config;
    }
}

// Stand-in for the host engine's class net.sf.saxon.Controller.
package net.sf.saxon;

public class Controller {

    private final Configuration config;

    public Controller(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }
}

// Stand-in for the host engine's class net.sf.saxon.lib.StandardInvalidityHandler: writes each validation error to
// the configuration's logger.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class StandardInvalidityHandler implements InvalidityHandler {

    private final Configuration config;

    public StandardInvalidityHandler(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void startReporting(String systemId) throws XPathException {
    }

    public void reportInvalidity(Invalidity failure) throws XPathException {
        String where = (failure.getPath() == null ? "" : " at " + failure.getPath())
                + (failure.getLineNumber() < 0 ? "" : " on line " + failure.getLineNumber())
                + (failure.getSystemId() == null ? "" : " of " + failure.getSystemId());
        config.getLogger().info("Validation error" + where + ": " + failure.getMessage());
    }

    public Sequence endReporting() throws XPathException {
        return null;
    }
}

// Stand-in for the host engine's class net.sf.saxon.expr.PackageData: what a compiled package says of itself.
package net.sf.saxon.expr;

import com.welromex.xslt3.instruct.AccumulatorRegistryPE;

import net.sf.saxon.Configuration;

public class PackageData {

    private int localLicenseId = -1;
    private boolean schemaAware;
    private final AccumulatorRegistryPE accumulatorRegistry;
    private final Configuration config;

    public PackageData(Configuration config) {
        this.config = config;
        accumulatorRegistry = config.makeAccumulatorRegistry();
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The accumulators that the package declares. */
    public AccumulatorRegistryPE getAccumulatorRegistry() {
        return accumulatorRegistry;
    }

    /** The licence under which the package's licensed features run; -1 for none. */
    public void setLocalLicenseId(int id) {
        localLicenseId = id;
    }

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    public boolean isSchemaAware() {
        return schemaAware;
    }

    public void setSchemaAware(boolean schemaAware) {
        this.schemaAware = schemaAware;
    }

    /** The XPath version of the package (31 for 3.1); the stand-in's parser reads one syntax. */
    public void setXPathVersion(int version) {
    }
}

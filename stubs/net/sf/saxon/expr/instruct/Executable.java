// Stand-in for the host engine's class net.sf.saxon.expr.instruct.Executable: what a controller runs.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.PackageData;

public class Executable {

    private PackageData topLevelPackage;
    private boolean schemaAware;

    public void setTopLevelPackage(PackageData pack) {
        topLevelPackage = pack;
    }

    public void setSchemaAware(boolean schemaAware) {
        this.schemaAware = schemaAware;
    }
}

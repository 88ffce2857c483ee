// Stand-in for the host engine's class net.sf.saxon.expr.instruct.Executable: what a controller runs.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.PackageData;

public class Executable {

    /**
     * Both setters do nothing in this stub, unlike Saxon's, which store their values.
     */
    public void setTopLevelPackage(PackageData pack) {
    }

    public void setSchemaAware(boolean schemaAware) {
    }
}

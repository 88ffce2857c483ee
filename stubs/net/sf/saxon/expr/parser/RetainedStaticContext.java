// Stand-in for the host engine's class net.sf.saxon.expr.parser.RetainedStaticContext.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceResolver;

public class RetainedStaticContext implements NamespaceResolver {

    private final Configuration config;
    private final int hostLanguage;
    private PackageData packageData;

    public RetainedStaticContext(Configuration config, int hostLanguage) {
        this.config = config;
        this.hostLanguage = hostLanguage;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** The stand-in's static context declares no namespaces: only "xml", and no namespace for no prefix. */
    public String getURIForPrefix(String prefix, boolean useDefault) {
        return prefix.isEmpty() ? "" : prefix.equals("xml") ? NamespaceConstant.XML : null;
    }

    /** The stand-in's static context has no base URI: relative URIs are resolved against the current directory. */
    public String getStaticBaseURIString() {
        return null;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setPackageData(PackageData packageData) {
        this.packageData = packageData;
    }

    /** The package that the expression belongs to: one of its own unless one is set. */
    public PackageData getPackageData() {
        if (packageData == null) {
            packageData = new PackageData(config);
        }
        return packageData;
    }
}

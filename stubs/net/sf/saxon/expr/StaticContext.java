// Stand-in for the host engine's interface net.sf.saxon.expr.StaticContext.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public interface StaticContext {

    Configuration getConfiguration();

    /** A reference to the variable of that name declared outside the expression; none is, unless the context says. */
    default Expression bindVariable(StructuredQName name) throws XPathException {
        throw new XPathException("Variable $" + name.getDisplayName() + " has not been declared", "XPST0008");
    }

    NamespaceResolver getNamespaceResolver();

    String getDefaultFunctionNamespace();

    FunctionLibrary getFunctionLibrary();

    default PackageData getPackageData() {
        return new PackageData(getConfiguration());
    }

    /** 31 for XPath 3.1 (the stand-in's only version). */
    default int getXPathVersion() {
        return 31;
    }

    default void issueWarning(String message, Location location) {
        getConfiguration().getLogger().info(message);
    }

    /**
     * This stub always gives null, for any module. In the host, the static context supplies the
     * base URI of the module or query.
     */
    default String getStaticBaseURI() {
        return null;
    }
}

// Stand-in for the host engine's interface net.sf.saxon.expr.StaticContext.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceResolver;

public interface StaticContext {

    Configuration getConfiguration();

    NamespaceResolver getNamespaceResolver();

    String getDefaultFunctionNamespace();

    FunctionLibrary getFunctionLibrary();
}

// Stand-in for the host engine's interface net.sf.saxon.expr.StaticContext.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

public interface StaticContext {

    Configuration getConfiguration();

    NamespaceResolver getNamespaceResolver();

    String getDefaultFunctionNamespace();

    FunctionLibrary getFunctionLibrary();

    /** A reference to the variable of that name declared outside the expression; none is, unless the context says. */
    default Expression bindVariable(StructuredQName name) throws XPathException {
        throw new XPathException("Variable $" + name.getDisplayName() + " has not been declared", "XPST0008");
    }
}

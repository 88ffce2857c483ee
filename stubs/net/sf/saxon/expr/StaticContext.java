// Stand-in for the host engine's interface net.sf.saxon.expr.StaticContext.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

public interface StaticContext {

    Configuration getConfiguration();
}

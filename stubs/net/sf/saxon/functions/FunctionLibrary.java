// Stand-in for the host engine's interface net.sf.saxon.functions.FunctionLibrary.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;

public interface FunctionLibrary {

    /** A call of the named function on these arguments, or null if the library has no such function. */
    Expression bind(SymbolicName functionName, Expression[] staticArgs, StaticContext env) throws XPathException;

    /** The named function as a function item, or null if the library has no such function. */
    Function getFunctionItem(SymbolicName functionName, StaticContext env) throws XPathException;
}

// Stand-in for the host engine's class net.sf.saxon.expr.XPathContextMinor: a context that shares its stack frame
// with the one it was made from (the stand-in's major context is one).
package net.sf.saxon.expr;

public interface XPathContextMinor extends XPathContext {
}

// Stand-in for the host engine's interface net.sf.saxon.expr.Binding: the declaration of a variable.
package net.sf.saxon.expr;

/**
 * Declares none of the methods of Saxon's Binding, such as evaluateVariable.
 */
public interface Binding {
}

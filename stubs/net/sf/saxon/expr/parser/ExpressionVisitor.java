// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExpressionVisitor.
package net.sf.saxon.expr.parser;

public class ExpressionVisitor {
}

// Stand-in for the host engine's interface net.sf.saxon.expr.parser.Location.
package net.sf.saxon.expr.parser;

public interface Location {
}

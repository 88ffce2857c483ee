// Stand-in for the host engine's class net.sf.saxon.expr.parser.PathMap: the map of the paths an expression
// follows, which the stand-in does not build.
package net.sf.saxon.expr.parser;

public class PathMap {

    public static class PathMapNodeSet {
    }
}

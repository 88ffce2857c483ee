// Stand-in for the host engine's class net.sf.saxon.expr.parser.ExplicitLocation.
package net.sf.saxon.expr.parser;

public class ExplicitLocation implements Location {

    public static final ExplicitLocation UNKNOWN_LOCATION = new ExplicitLocation();
}

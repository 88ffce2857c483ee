// Stand-in for the host engine's interface net.sf.saxon.lib.StringCollator: a collation, known by its URI.
package net.sf.saxon.lib;

public interface StringCollator {

    String getCollationURI();
}

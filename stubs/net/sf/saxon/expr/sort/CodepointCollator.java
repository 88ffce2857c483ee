// Stand-in for the host engine's class net.sf.saxon.expr.sort.CodepointCollator: the Unicode codepoint collation.
package net.sf.saxon.expr.sort;

import net.sf.saxon.lib.StringCollator;

public final class CodepointCollator implements StringCollator {

    private static final CodepointCollator INSTANCE = new CodepointCollator();

    public static CodepointCollator getInstance() {
        return INSTANCE;
    }

    public String getCollationURI() {
        return "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    }
}

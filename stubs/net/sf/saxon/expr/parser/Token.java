// Stand-in for the host engine's class net.sf.saxon.expr.parser.Token: the token codes the project's parsers use.
package net.sf.saxon.expr.parser;

public abstract class Token {

    /** "=" between sequences, and "eq" between single values. */
    public static final int AND = 10;
    public static final int EQUALS = 50;
    public static final int FEQ = 51;

    /** The text of each token code. */
    public static final String[] tokens = new String[256];

    static {
        tokens[7] = ",";
        tokens[AND] = "and";
        tokens[EQUALS] = "=";
        tokens[FEQ] = "eq";
        tokens[111] = "insert";
        tokens[112] = "delete";
        tokens[113] = "replace";
        tokens[114] = "replace value";
        tokens[115] = "rename";
        tokens[116] = "as first into";
        tokens[117] = "as last into";
        tokens[118] = "before";
        tokens[119] = "after";
        tokens[120] = "into";
        tokens[201] = "<name>";
        tokens[204] = ")";
        tokens[213] = "?";
        tokens[219] = "copy";
    }
}

// Stand-in for the host engine's class net.sf.saxon.value.Whitespace: whitespace stripping options.
package net.sf.saxon.value;

public class Whitespace {

    public static final int NONE = 0;
}

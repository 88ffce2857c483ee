// Stand-in for the host engine's class net.sf.saxon.trans.Err: wraps names and values for messages.
package net.sf.saxon.trans;

public class Err {

    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int VALUE = 4;

    public static String wrap(CharSequence text, int kind) {
        switch (kind) {
            case ELEMENT: return "<" + text + ">";
            case ATTRIBUTE: return "@" + text;
            default: return "\"" + text + "\"";
        }
    }
}

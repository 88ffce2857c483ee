// Stand-in for the host engine's class net.sf.saxon.lib.Validation: validation and construction modes.
package net.sf.saxon.lib;

public final class Validation {

    public static final int STRICT = 1;
    public static final int LAX = 2;
    public static final int PRESERVE = 3;
    public static final int STRIP = 4;
    public static final int SKIP = 4;

    public static String toString(int value) {
        switch (value) {
            case STRICT: return "strict";
            case LAX: return "lax";
            case PRESERVE: return "preserve";
            case STRIP: return "strip";
            default: return "default";
        }
    }
}

// Stand-in for the host engine's class net.sf.saxon.lib.Validation: validation and construction modes.
package net.sf.saxon.lib;

public final class Validation {

    public static final int STRICT = 1;
    public static final int LAX = 2;
    public static final int PRESERVE = 3;
    public static final int STRIP = 4;
    public static final int SKIP = 4;
    public static final int BY_TYPE = 8;

    /** The code of a mode by its name, as toString gives it; -1 for an unknown name. */
    public static int getCode(String value) {
        for (int code = STRICT; code <= STRIP; code++) {
            if (toString(code).equals(value)) {
                return code;
            }
        }
        return -1;
    }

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

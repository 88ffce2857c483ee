// Stand-in for the host engine's class net.sf.saxon.om.NameChecker.
package net.sf.saxon.om;

public final class NameChecker {

    /**
     * Unicode letter and number classes only approximate the XML name rules that the host checks.
     */
    private static final String NCNAME = "[\\p{L}_][\\p{L}\\p{N}_.\\-\\u00B7\\u0300-\\u036F\\u203F\\u2040]*";

    /** Splits a lexical QName into prefix and local part ("" where there is no prefix). */
    public static String[] getQNameParts(CharSequence qname) throws QNameException {
        String s = qname.toString();
        int colon = s.indexOf(':');
        String[] parts = colon < 0 ? new String[]{"", s} : new String[]{s.substring(0, colon), s.substring(colon + 1)};
        if ((colon >= 0 && !parts[0].matches(NCNAME)) || !parts[1].matches(NCNAME)) {
            throw new QNameException("Invalid QName {" + s + "}");
        }
        return parts;
    }
}

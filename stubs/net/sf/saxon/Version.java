// Stand-in for the host engine's class net.sf.saxon.Version.
package net.sf.saxon;

public class Version {

    public static final Platform platform = () -> true;

    /**
     * Name and version are fixed strings here, unlike the host engine's, which report the real
     * product and release.
     */
    public static String getProductName() {
        return "host-stand-in";
    }

    public static String getProductVersion() {
        return "0";
    }
}

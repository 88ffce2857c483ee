// Stand-in for the host engine's class net.sf.saxon.lib.Logger: writes to the standard error stream.
package net.sf.saxon.lib;

public class Logger {

    public void info(String message) {
        System.err.println(message);
    }

    public void warning(String message) {
        System.err.println(message);
    }
}

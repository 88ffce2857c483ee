// Stand-in for the host engine's interface net.sf.saxon.Platform.
package net.sf.saxon;

public interface Platform {

    boolean isJava();
}

// Stand-in for the host engine's class net.sf.saxon.functions.ResolveURI: resolving a relative URI.
package net.sf.saxon.functions;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ResolveURI {

    /** The URI resolved against the base; with no base, against the current directory. */
    public static String makeAbsolute(String relative, String base) throws URISyntaxException {
        return (base == null ? new File("").toURI().resolve(new URI(null, relative, null)) : new URI(base).resolve(relative))
                .toString();
    }
}

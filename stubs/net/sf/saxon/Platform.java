// Stand-in for the host engine's interface net.sf.saxon.Platform.
package net.sf.saxon;

import java.util.List;

import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

public interface Platform {

    boolean isJava();

    /** The stand-in hands every dialect (hostLanguage) to java.util.regex and gives no warnings. */
    default RegularExpression compileRegularExpression(String regex, String flags, String hostLanguage, List<String> warnings)
            throws XPathException {
        return new RegularExpression(regex, flags);
    }
}

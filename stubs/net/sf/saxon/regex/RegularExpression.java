// Stand-in for the host engine's interface net.sf.saxon.regex.RegularExpression: a compiled XPath regular
// expression, handed on to java.util.regex (flags s, m, i, x and q).
package net.sf.saxon.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.trans.XPathException;

/**
 * Patterns are compiled with java.util.regex syntax, unlike Saxon, which compiles XPath regular
 * expression syntax, so some patterns are accepted or read differently here.
 */
public class RegularExpression {

    private final Pattern pattern;

    public RegularExpression(String regex, String flags) throws XPathException {
        int f = 0;
        for (char c : flags.toCharArray()) {
            int bit = "smixq".indexOf(c);
            if (bit < 0) {
                throw new XPathException("Invalid regular expression flag '" + c + "'", "FORX0001");
            }
            f |= new int[]{Pattern.DOTALL, Pattern.MULTILINE, Pattern.CASE_INSENSITIVE, Pattern.COMMENTS, Pattern.LITERAL}[bit];
        }
        try {
            pattern = Pattern.compile(regex, f);
        } catch (PatternSyntaxException e) {
            throw new XPathException("Invalid regular expression: " + e.getDescription(), "FORX0002");
        }
        if (pattern.matcher("").matches()) {
            throw new XPathException("The regular expression matches a zero-length string", "FORX0003");
        }
    }

    /** The matching and non-matching parts of the input, in order. */
    public RegexIterator analyze(String input) {
        return new RegexIterator(input, pattern.matcher(input));
    }
}

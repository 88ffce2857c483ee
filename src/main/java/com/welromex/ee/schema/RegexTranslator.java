/*
 * Rewrites an XSD regular expression character by character into Java regex syntax, throwing
 * IllegalArgumentException for forms XSD forbids. translateOne handles one top-level construct at
 * a time, handing backslashes to escape and '[' to charClass, which recurses for a subtracted
 * class. All three advance the shared cursor pos and append to out or return text for it.
 */
package com.welromex.ee.schema;

/**
 * Translates an XSD regular expression (XML Schema Part 2, appendix F) into a java.util.regex pattern with the same
 * meaning. XSD patterns are anchored at both ends (the caller matches the whole value); ^ and $ are ordinary
 * characters; "." excludes only newline and carriage return; \i, \c, \d, \w and their complements have the XML
 * meanings; a class may be subtracted from a class ([a-z-[aeiou]]); \p{IsBlock} names a Unicode block.
 */
public final class RegexTranslator {

    /**
     * The character set for \i, written as ranges without brackets so that escape can splice it
     * into an enclosing class.
     */
    private static final String INITIAL = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
            + "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
    /**
     * Extends INITIAL into the set for \c; the hyphen is escaped so Java reads it as a literal
     * inside a class.
     */
    private static final String NAME = INITIAL + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

    private final String re;
    /**
     * Cursor into re shared by all the translating methods; each one leaves it just past what it
     * consumed.
     */
    private int pos;
    private final StringBuilder out = new StringBuilder();

    private RegexTranslator(String re) {
        this.re = re;
    }

    /**
     * Translate an XSD regular expression
     *
     * @param xsdRegex the expression
     * @return the equivalent Java expression
     * @throws IllegalArgumentException if the expression is not valid in XSD
     */
    public static String translate(String xsdRegex) {
        RegexTranslator t = new RegexTranslator(xsdRegex);
        // Every call to translateOne consumes at least one character, so the loop always ends.
        while (t.pos < xsdRegex.length()) {
            t.translateOne();
        }
        return t.out.toString();
    }

    private void translateOne() {
        char c = re.charAt(pos++);
        switch (c) {
            case '\\':
                out.append(escape(false));
                break;
            case '[':
                out.append(charClass());
                break;
            case '.':
                // The dot becomes a class that leaves out only newline and carriage return.
                out.append("[^\\n\\r]");
                break;
            case '^':
            case '$':
                // Escaped so that Java reads them as literal characters instead of anchors.
                out.append('\\').append(c);
                break;
            case '(':
                // Java would read "(?" as a special group construct, which XSD does not have.
                if (pos < re.length() && re.charAt(pos) == '?') {
                    throw new IllegalArgumentException("'(?' is not allowed in an XSD regular expression");
                }
                out.append(c);
                break;
            case ']':
                // Java would accept a lone ']' as a literal character; it is refused here.
                throw new IllegalArgumentException("Unmatched ']' in regular expression");
            default:
                // Other characters, including the quantifiers, '|' and ')', mean the same in both
                // syntaxes and are copied unchanged.
                out.append(c);
        }
    }

    /** Translates the escape after a backslash; in a class the XML name classes are given without brackets. */
    private String escape(boolean inClass) {
        if (pos >= re.length()) {
            throw new IllegalArgumentException("Regular expression ends with a backslash");
        }
        char e = re.charAt(pos++);
        switch (e) {
            // In a class, [\i-] becomes [ + INITIAL + -]; outside one, \i becomes a bracketed
            // class of its own.
            case 'i': return inClass ? INITIAL : "[" + INITIAL + "]";
            // The complements are always bracketed negated classes; Java accepts a class nested
            // inside a class as a union.
            case 'I': return "[^" + INITIAL + "]";
            case 'c': return inClass ? NAME : "[" + NAME + "]";
            case 'C': return "[^" + NAME + "]";
            case 'd': return "\\p{Nd}";
            case 'D': return "\\P{Nd}";
            case 'w': return "[^\\p{P}\\p{Z}\\p{C}]";
            case 'W': return "[\\p{P}\\p{Z}\\p{C}]";
            case 's': return "[ \\t\\n\\r]";
            case 'S': return "[^ \\t\\n\\r]";
            case 'n': return "\\n";
            case 'r': return "\\r";
            case 't': return "\\t";
            case 'p':
            case 'P': {
                int close = re.indexOf('}', pos);
                if (pos >= re.length() || re.charAt(pos) != '{' || close < 0) {
                    throw new IllegalArgumentException("Malformed \\" + e + "{...} in regular expression");
                }
                String prop = re.substring(pos + 1, close);
                pos = close + 1;
                // For example, \p{IsGreek} becomes \p{InGreek}, the Java form for a Unicode block,
                // while \P{Lu} is copied as it stands.
                return "\\" + e + "{" + (prop.startsWith("Is") ? "In" + prop.substring(2) : prop) + "}";
            }
            default:
                // An escaped metacharacter keeps its backslash and so stays literal in Java.
                if ("\\|.-^?*+{}()[]".indexOf(e) >= 0) {
                    return "\\" + e;
                }
                throw new IllegalArgumentException("Escape \\" + e + " is not allowed in an XSD regular expression");
        }
    }

    /** Translates a character class, the opening '[' having been read. */
    private String charClass() {
        StringBuilder sb = new StringBuilder("[");
        // A '^' right after the '[' negates the class; anywhere later it is escaped as a literal
        // below.
        if (pos < re.length() && re.charAt(pos) == '^') {
            sb.append('^');
            pos++;
        }
        while (true) {
            if (pos >= re.length()) {
                throw new IllegalArgumentException("Unterminated character class in regular expression");
            }
            char c = re.charAt(pos++);
            if (c == ']') {
                return sb.append(']').toString();
            } else if (c == '-' && pos < re.length() && re.charAt(pos) == '[') {
                pos++;
                String subtracted = charClass();
                // The subtracted class must be followed at once by the outer class's ']'.
                if (pos >= re.length() || re.charAt(pos) != ']') {
                    throw new IllegalArgumentException("A subtracted class must end the character class");
                }
                pos++;
                return sb.append("&&[^").append(subtracted).append("]]").toString();
            } else if (c == '\\') {
                sb.append(escape(true));
            } else if (c == '[') {
                throw new IllegalArgumentException("'[' must be escaped within a character class");
            } else if (c == '&' || c == '^') {
                // Escaped because Java reads '&&' inside a class as intersection.
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
    }
}

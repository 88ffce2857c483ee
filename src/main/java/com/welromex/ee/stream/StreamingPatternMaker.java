/*
 * Derives a Pattern from an expression so that nodes it selects can be matched as a document
 * streams past. The expression's own toStreamingPattern is tried first, then toPattern.
 */
package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Makes the pattern that recognizes, in a streamed document, the nodes that an expression selects
 * from the context node (the anchor of the watch that uses it).
 */
public class StreamingPatternMaker {

    /**
     * Make the streaming pattern of an expression: the one its adjunct makes, or else the expression
     * read as a path from the anchor.
     *
     * @param failures a list to which the reason is added when no pattern can be made (may be null)
     * @return the pattern, or null if none can be made
     */
    public static Pattern makeStreamingPattern(Expression exp, Configuration config, List<String> failures) {
        // A non-null result here is used directly, and toPattern is not tried.
        Pattern pattern = exp.toStreamingPattern(config);
        if (pattern == null) {
            try {
                // When toPattern throws, the pattern stays null and only the message is kept. With
                // a null failures list, the error is dropped silently.
                pattern = exp.toPattern(config, true);
            } catch (XPathException e) {
                if (failures != null) {
                    failures.add(e.getMessage());
                }
            }
        }
        return pattern;
    }
}

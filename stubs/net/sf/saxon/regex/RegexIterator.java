// Stand-in for the host engine's interface net.sf.saxon.regex.RegexIterator: the parts of a string that a regular
// expression splits it into, matching and non-matching in turn, with the groups of the current match.
package net.sf.saxon.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Saxon declares RegexIterator as an interface; here it is a class that splits the whole input in
 * its constructor, using a java.util.regex matcher.
 */
public class RegexIterator implements SequenceIterator {

    private final List<String> parts = new ArrayList<String>();
    private final List<List<StringValue>> groups = new ArrayList<List<StringValue>>();
    private int current = -1;

    RegexIterator(String input, Matcher m) {
        int position = 0;
        while (m.find()) {
            if (m.start() > position) {
                parts.add(input.substring(position, m.start()));
                groups.add(null);
            }
            List<StringValue> g = new ArrayList<StringValue>();
            for (int i = 1; i <= m.groupCount(); i++) {
                g.add(new StringValue(m.group(i) == null ? "" : m.group(i)));
            }
            parts.add(m.group());
            groups.add(g);
            position = m.end();
        }
        if (position < input.length()) {
            parts.add(input.substring(position));
            groups.add(null);
        }
    }

    public Item next() {
        return ++current < parts.size() ? new StringValue(parts.get(current)) : null;
    }

    /** True if the current part is a match. */
    public boolean isMatching() {
        return groups.get(current) != null;
    }

    /** The captured groups of the current match, from group 1 on. */
    public SequenceIterator getRegexGroupIterator() {
        return new SequenceExtent(groups.get(current)).iterate();
    }
}

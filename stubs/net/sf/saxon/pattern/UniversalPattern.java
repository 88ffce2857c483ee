// Stand-in for the host engine's class net.sf.saxon.pattern.UniversalPattern: the pattern "." that matches any item.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

public class UniversalPattern extends Pattern {

    public boolean matches(Item item, XPathContext context) {
        return true;
    }

    public String toString() {
        return ".";
    }

    public Expression copy() {
        return new UniversalPattern();
    }
}

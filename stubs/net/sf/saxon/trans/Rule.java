// Stand-in for the host engine's class net.sf.saxon.trans.Rule: a pattern and the target it selects, ranked by
// import precedence, then priority; rules are chained, highest rank first.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;

public class Rule {

    private Pattern pattern;
    private final RuleTarget action;
    private final int precedence;
    private final int minImportPrecedence;
    private final double priority;
    private final int sequence;
    private int rank;
    private Rule next;

    public Rule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        this.pattern = pattern;
        this.action = action;
        this.minImportPrecedence = minImportPrecedence;
        this.precedence = precedence;
        this.priority = priority;
        this.sequence = sequence;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public RuleTarget getAction() {
        return action;
    }

    public int getPrecedence() {
        return precedence;
    }

    /** The lowest import precedence among the rules that xsl:apply-imports in this rule may select. */
    public int getMinImportPrecedence() {
        return minImportPrecedence;
    }

    public double getPriority() {
        return priority;
    }

    /** The position of the rule in the order of declaration. */
    public int getSequence() {
        return sequence;
    }

    /** Equal ranks for equal precedence and priority, set by the mode once all its rules are in. */
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Rule getNext() {
        return next;
    }

    public void setNext(Rule next) {
        this.next = next;
    }

    /** Positive if this rule ranks above the other: higher precedence, or equal precedence and higher priority. */
    public int compareRank(Rule other) {
        // Saxon's compareRank compares the stored ranks that computeRankings sets; this stub
        // derives the order from precedence and priority on each call, so getRank plays no part in
        // it.
        return precedence != other.precedence ? Integer.compare(precedence, other.precedence)
                : Double.compare(priority, other.priority);
    }

    public boolean isAlwaysMatches() {
        // Always false in this stub; Saxon records whether the pattern is known to match every
        // item, and then skips the pattern test.
        return false;
    }

    public boolean matches(Item item, XPathContext context) throws XPathException {
        return pattern.matches(item, context);
    }

    public void export(ExpressionPresenter out, boolean isDeclaredStreamable) {
        out.startElement("rule");
        out.emitAttribute("prec", precedence + "");
        out.emitAttribute("prio", priority + "");
        out.emitAttribute("seq", sequence + "");
        pattern.export(out);
        out.endElement();
    }
}

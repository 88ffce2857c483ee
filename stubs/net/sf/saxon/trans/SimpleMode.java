// Stand-in for the host engine's class net.sf.saxon.trans.SimpleMode: the plain mode. It keeps all its rules in one
// chain, highest rank first, and its search picks the matching rule of highest import precedence, then priority,
// then the one declared last, reporting two matches of equal rank as ambiguous.
package net.sf.saxon.trans;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;

public class SimpleMode extends Mode {

    private Rule ruleChain;
    private int sequence;
    private final Component<SimpleMode> declaringComponent = new Component<SimpleMode>(this, null, null, null);

    public SimpleMode(StructuredQName modeName) {
        super(modeName);
    }

    public Component<SimpleMode> getDeclaringComponent() {
        return declaringComponent;
    }

    public Rule makeRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence) {
        return new Rule(pattern, action, precedence, minImportPrecedence, priority, sequence);
    }

    /** Add a template rule; it is declared after those added before it. */
    public void addRule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority) {
        addRule(makeRule(pattern, action, precedence, minImportPrecedence, priority, sequence++));
    }

    protected void addRule(Rule rule) {
        // Saxon files each rule into a chain for its node kind or element name, so a search walks
        // only the rules that could match; this stub keeps one chain, and every search walks it in
        // full.
        ruleChain = addToChain(ruleChain, rule);
    }

    /** Insert the rule into the chain, highest rank first and of equal rank the later declared first; returns the head. */
    protected static Rule addToChain(Rule head, Rule rule) {
        if (head == null || rule.compareRank(head) >= 0) {
            rule.setNext(head);
            return rule;
        }
        Rule prev = head;
        while (prev.getNext() != null && rule.compareRank(prev.getNext()) < 0) {
            prev = prev.getNext();
        }
        rule.setNext(prev.getNext());
        prev.setNext(rule);
        return head;
    }

    /**
     * Once all rules are in: give rules of equal precedence and priority equal ranks, higher for higher; then prepare
     * a streamable mode for streamed input.
     */
    public void computeRankings() throws XPathException {
        List<Rule> rules = new ArrayList<Rule>();
        processRules(rules::add);
        rules.sort(Rule::compareRank);
        int rank = 0;
        for (int i = 0; i < rules.size(); i++) {
            if (i > 0 && rules.get(i).compareRank(rules.get(i - 1)) != 0) {
                rank++;
            }
            rules.get(i).setRank(rank);
        }
        // the mode is ready: a streamable one has its template rules checked and inverted; the bodies of the others
        // are compiled to byte code where the configuration does that
        if (isDeclaredStreamable()) {
            invertStreamableTemplates();
        } else {
            for (Rule r : rules) {
                if (r.getAction() instanceof TemplateRule) {
                    ((TemplateRule) r.getAction()).compileBody();
                }
            }
        }
    }

    public void processRules(RuleAction action) throws XPathException {
        processRuleChain(ruleChain, action);
    }

    protected void processRuleChain(Rule head, RuleAction action) throws XPathException {
        for (Rule r = head; r != null; r = r.getNext()) {
            action.processRule(r);
        }
    }

    protected RuleSearchState makeRuleSearchState() {
        return new RuleSearchState();
    }

    protected boolean ruleMatches(Rule r, Item item, XPathContextMajor context, RuleSearchState ruleSearchState) throws XPathException {
        return r.isAlwaysMatches() || r.matches(item, context);
    }

    protected XPathContextMajor makeNewContextIfNeeded(XPathContext context) {
        return context instanceof XPathContextMajor ? (XPathContextMajor) context : context.newContext();
    }

    /** The rule for the item, or null if none matches. */
    public Rule getRule(Item item, XPathContext context) throws XPathException {
        return searchRuleChain(item, makeNewContextIfNeeded(context), null, ruleChain, makeRuleSearchState(), null);
    }

    public Rule getRule(Item item, XPathContext context, RuleFilter filter) throws XPathException {
        return searchRuleChain(item, makeNewContextIfNeeded(context), null, ruleChain, makeRuleSearchState(), filter);
    }

    /** The rule for the item among those of import precedence min to max (for xsl:apply-imports). */
    public Rule getRule(Item item, int min, int max, XPathContext context) throws XPathException {
        return getRule(item, context, r -> r.getPrecedence() >= min && r.getPrecedence() <= max);
    }

    public Rule getNextMatchRule(Item item, Rule currentRule, XPathContext context) throws XPathException {
        return getRule(item, context, r -> r.compareRank(currentRule) < 0
                || (r.compareRank(currentRule) == 0 && r.getSequence() < currentRule.getSequence()));
    }

    /** The best of bestRule and the matching rules of the chain, reporting a second match of the best rank. */
    protected Rule searchRuleChain(Item item, XPathContext context, Rule bestRule, Rule head,
                                   RuleSearchState ruleSearchState, RuleFilter filter) throws XPathException {
        for (Rule r = head; r != null; r = r.getNext()) {
            if (r == bestRule || (filter != null && !filter.testRule(r))) {
                continue;
            }
            int rank = bestRule == null ? 1 : r.compareRank(bestRule);
            if (rank < 0) {
                break;
            }
            ruleSearchState.count();
            if (ruleMatches(r, item, makeNewContextIfNeeded(context), ruleSearchState)) {
                if (rank > 0) {
                    bestRule = r;
                } else {
                    reportAmbiguity(item, bestRule, r, context);
                    bestRule = r.getSequence() > bestRule.getSequence() ? r : bestRule;
                    break;
                }
            }
        }
        return bestRule;
    }

    /** Two rules of equal rank match the item: a warning, or XTDE0540 where the policy does not recover. */
    public void reportAmbiguity(Item item, Rule r1, Rule r2, XPathContext c) throws XPathException {
        String message = "Ambiguous rule match for " + (item instanceof NodeInfo ? ((NodeInfo) item).getDisplayName() : item.getStringValue())
                + ": it matches both \"" + r1.getPattern() + "\" and \"" + r2.getPattern() + "\"";
        if (getRecoveryPolicy() == DO_NOT_RECOVER) {
            throw new XPathException(message, "XTDE0540");
        }
        c.getConfiguration().getLogger().info("Warning: " + message);
    }

    /** The host optimises nothing. */
    public void optimizeRules() {
    }

    public void computeStreamability() throws XPathException {
    }

    public void invertStreamableTemplates() throws XPathException {
    }

    public void explainTemplateRules(ExpressionPresenter out) {
        try {
            processRules(r -> r.export(out, isDeclaredStreamable()));
        } catch (XPathException e) {
            // exporting a rule throws nothing
        }
    }

    public void explain(ExpressionPresenter out) {
        explainTemplateRules(out);
    }

    protected RuleGroupAction setGroup(RuleGroupAction group, String type) {
        if (group != null) {
            group.setString(type);
        }
        return group;
    }

    /** Something done at the start and end of each group of rules, such as the rules for one name. */
    public interface RuleGroupAction {
        void setString(String type);

        void start();

        void start(int fingerprint);

        void end();
    }
}

// Stand-in for the host engine's class net.sf.saxon.trans.Mode: a named set of template rules.
package net.sf.saxon.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

import net.sf.saxon.om.StructuredQName;

public abstract class Mode {

    public static final StructuredQName UNNAMED_MODE_NAME =
            new StructuredQName("xsl", "http://www.w3.org/1999/XSL/Transform", "unnamed");

    /** Recovery policies for a recoverable dynamic error such as an ambiguous rule match. */
    public static final int RECOVER_WITH_WARNINGS = 1;
    public static final int DO_NOT_RECOVER = 2;

    protected StructuredQName modeName;
    private boolean streamable;
    private int recoveryPolicy = RECOVER_WITH_WARNINGS;

    public Mode(StructuredQName modeName) {
        this.modeName = modeName;
    }

    public StructuredQName getStructuredQName() {
        return modeName;
    }

    public StructuredQName getModeName() {
        return modeName;
    }

    public boolean isDeclaredStreamable() {
        return streamable;
    }

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    public int getRecoveryPolicy() {
        return recoveryPolicy;
    }

    public void setRecoveryPolicy(int policy) {
        recoveryPolicy = policy;
    }

    private BuiltInRuleSet builtInRuleSet = new TextOnlyCopyRuleSet();

    /** The rule for the item, or null if none matches. */
    public abstract Rule getRule(Item item, XPathContext context) throws XPathException;

    /** The rule that xsl:next-match selects: the best matching rule ranked below the current one. */
    public abstract Rule getNextMatchRule(Item item, Rule currentRule, XPathContext context) throws XPathException;

    /** The rule that xsl:apply-imports selects: the best matching rule of the modules that the current rule's imports. */
    public abstract Rule getRule(Item item, int min, int max, XPathContext context) throws XPathException;

    /** What is done where no rule matches: the built-in rules, unless on-no-match gives others. */
    public BuiltInRuleSet getBuiltInRuleSet() {
        return builtInRuleSet;
    }

    public void setBuiltInRuleSet(BuiltInRuleSet ruleSet) {
        builtInRuleSet = ruleSet;
    }

    /**
     * Apply the templates of this mode to each item of the context's focus (a FocusTrackingIterator): the rule that
     * matches it, with its stack frame and the mode as current mode, else the built-in rules. The stand-in makes no
     * tail calls, so it returns null.
     */
    public TailCall applyTemplates(ParameterSet parameters, ParameterSet tunnelParameters, XPathContextMajor context,
                                   Location locationId) throws XPathException {
        SequenceIterator focus = context.getCurrentIterator();
        for (Item item; (item = focus.next()) != null; ) {
            Rule rule = getRule(item, context);
            if (rule == null) {
                getBuiltInRuleSet().process(item, parameters, tunnelParameters, context, locationId);
            } else {
                TemplateRule template = (TemplateRule) rule.getAction();
                XPathContextMajor c = context.newContext();
                c.openStackFrame(template.getStackFrameMap());
                c.setLocalParameters(parameters);
                c.setTunnelParameters(tunnelParameters);
                c.setCurrentTemplateRule(rule);
                template.apply(c);
            }
        }
        return null;
    }

    /** Something done to each rule of a mode. */
    public interface RuleAction {
        void processRule(Rule r) throws XPathException;
    }

    /** Which rules a search may select. */
    public interface RuleFilter {
        boolean testRule(Rule r);
    }
}

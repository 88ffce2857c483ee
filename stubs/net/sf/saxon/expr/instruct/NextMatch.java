// Stand-in for the host engine's class net.sf.saxon.expr.instruct.NextMatch: xsl:next-match, the context item processed
// by the rule of the current mode ranked below the current template rule, else by the built-in rules.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

public class NextMatch extends Instruction implements ITemplateCall {

    /**
     * Always empty in this stub, so no xsl:with-param value reaches the next rule; Saxon's
     * NextMatch passes the parameters written on the instruction.
     */
    public WithParam[] getActualParams() {
        return new WithParam[0];
    }

    public WithParam[] getTunnelParams() {
        return new WithParam[0];
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        XPathContextMajor c = context.newContext();
        Mode mode = c.getCurrentMode().getCode();
        return applyRule(mode.getNextMatchRule(c.getContextItem(), c.getCurrentTemplateRule(), c), mode, c);
    }

    /** Process the context item by the rule (or, where it is null, the mode's built-in rules). */
    static TailCall applyRule(Rule rule, Mode mode, XPathContextMajor c) throws XPathException {
        Item item = c.getContextItem();
        ParameterSet params = assembleParams(c, new WithParam[0]);
        if (rule == null) {
            mode.getBuiltInRuleSet().process(item, params, params, c, null);
        } else {
            TemplateRule template = (TemplateRule) rule.getAction();
            c.openStackFrame(template.getStackFrameMap());
            c.setCurrentTemplateRule(rule);
            template.apply(c);
        }
        return null;
    }

    public Expression copy() {
        return new NextMatch();
    }
}

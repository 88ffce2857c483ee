// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ApplyImports: xsl:apply-imports, the context item
// processed by the best rule of the current mode among those of the modules that the current rule's module imports.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.Rule;
import net.sf.saxon.trans.XPathException;

public class ApplyImports extends Instruction implements ITemplateCall {

    /**
     * Always an empty array in this stub, so no parameter reaches the imported rule, unlike Saxon,
     * which passes the instruction's with-params.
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
        Rule current = c.getCurrentTemplateRule();
        return NextMatch.applyRule(mode.getRule(c.getContextItem(), current.getMinImportPrecedence(), current.getPrecedence() - 1, c),
                mode, c);
    }

    public Expression copy() {
        return new ApplyImports();
    }
}

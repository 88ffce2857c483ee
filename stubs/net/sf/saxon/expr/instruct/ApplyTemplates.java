// Stand-in for the host engine's class net.sf.saxon.expr.instruct.ApplyTemplates: xsl:apply-templates, the templates of
// the mode (or of the current mode) applied to each selected item in turn; the selected nodes are absorbed.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;

public class ApplyTemplates extends Instruction implements ITemplateCall {

    private final Operand selectOp;
    private final SimpleMode mode;

    /** @param mode the mode named, or null for mode="#current" */
    public ApplyTemplates(Expression select, SimpleMode mode) {
        selectOp = new Operand(this, select, new OperandRole(OperandRole.SETS_NEW_FOCUS, OperandUsage.ABSORPTION));
        this.mode = mode;
    }

    public Iterable<Operand> operands() {
        return operandList(selectOp);
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public SimpleMode getMode() {
        return mode;
    }

    public boolean usesCurrentMode() {
        return mode == null;
    }

    /**
     * Both parameter getters return empty arrays in this stub, so the templates applied never
     * receive with-params or tunnel parameters, unlike Saxon, which holds those given to the
     * instruction.
     */
    public WithParam[] getActualParams() {
        return new WithParam[0];
    }

    public WithParam[] getTunnelParams() {
        return new WithParam[0];
    }

    public Component<? extends Mode> getTargetMode(XPathContext context) {
        return usesCurrentMode() ? context.getCurrentMode() : mode.getDeclaringComponent();
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        Component<? extends Mode> target = getTargetMode(context);
        XPathContextMajor c = context.newContext();
        c.setCurrentIterator(new FocusTrackingIterator(getSelectExpression().iterate(context)));
        c.setCurrentMode(target);
        return target.getCode().applyTemplates(assembleParams(context, getActualParams()),
                assembleTunnelParams(context, getTunnelParams()), c, getLocation());
    }

    public Expression copy() {
        return new ApplyTemplates(getSelectExpression().copy(), mode);
    }
}

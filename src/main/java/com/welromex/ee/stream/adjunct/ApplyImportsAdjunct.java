package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.ApplyImportsAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * An adjunct class for the apply-imports instruction
 */

public class ApplyImportsAdjunct extends StreamingAdjunct {

    /**
     * Assess this instruction as if it applied templates to the context item,
     * using the W3C streamability rules.
     *
     * @param allowExtensions true if extension features are allowed
     * @param contextInfo information about the context item that is available in the containing
     *                    expression.
     * @param reasons if the expression is not streamable, this list can be used to return
     *                reasons why it is not
     * @return the posture and sweep of the instruction
     */

    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        List<Operand> list = new ArrayList<Operand>(10); // value is arbitrary
        // A synthetic context-item operand is added with absorption usage. The context node then
        // counts as an absorbed operand and competes with any consuming parameter under the
        // one-consuming-operand rule.
        ContextItemExpression cie = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfo(AnyNodeTest.getInstance(), false, true));
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        // The instruction's own operands follow the synthetic one. Operand order matters in the
        // general rules.
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, allowExtensions, contextInfo, reasons);
    }

    /**
     * Make a WatchMaker, which will construct a dispatching structure to handle the node supplied by this instruction,
     * allowing it to be pushed down an Item feed.
     *
     * @param forGrouping true if the processing of these nodes is for the purpose of grouping
     * @return the constructed WatchMaker
     */
    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        WithParam[] actualParams = ((ApplyImports)getExpression()).getActualParams();
        WithParam[] tunnelParams = ((ApplyImports)getExpression()).getTunnelParams();
        ApplyTemplatesAdjunct.checkParams(actualParams);
        ApplyTemplatesAdjunct.checkParams(tunnelParams);

        return new WatchMaker() {
            public Trigger makeWatch(/*@NotNull*/ WatchManager watchManager, Feed out, XPathContext context)
                    throws XPathException {
                // The mode is read from the dynamic context each time a watch is made, not fixed
                // when the WatchMaker is built.
                Component<? extends Mode> actualMode = context.getCurrentMode();
                ApplyImportsAction actor =
                        new ApplyImportsAction(ApplyImportsAdjunct.this.getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                // The trigger uses the anchor pattern, so it fires on the anchor node rather than
                // on nodes selected by a path.
                return new Trigger(AnchorPattern.getInstance(), actor);
            }
        };
    }

}

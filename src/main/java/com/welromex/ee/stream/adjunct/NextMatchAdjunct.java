/*
 * Supports streaming of the next-match instruction. Streamability comes from the general rules
 * applied to the instruction's operands, plus a synthetic context-item operand with absorption
 * usage, so the matched node counts as consumed. At watch time both parameter lists are checked
 * first. Each watch then wraps a NextMatchAction, bound to the mode current in the dynamic
 * context, to the watch manager and to the downstream feed, and fired through the anchor pattern.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.NextMatchAction;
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
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class NextMatchAdjunct extends StreamingAdjunct {
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Treat the context node as a synthetic operand with absorption usage, followed by
        // the instruction's own operands, and apply the general streamability rules
        ArrayList<Operand> list = new ArrayList<Operand>(10);
        ContextItemExpression cie = new ContextItemExpression();
        // The synthetic operand takes the instruction's location, so reasons reported against it
        // point at the instruction.
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfo(AnyNodeTest.getInstance(), false, true));
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }

        return Streamability.generalStreamabilityRules(getExpression(), list, allowExtensions, contextInfo, reasons);
    }

    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {

        WithParam[] actualParams = ((NextMatch) getExpression()).getActualParams();
        WithParam[] tunnelParams = ((NextMatch) getExpression()).getTunnelParams();

        // Parameters are checked once, when the watch maker is built, before any watch exists.
        ApplyTemplatesAdjunct.checkParams(actualParams);
        ApplyTemplatesAdjunct.checkParams(tunnelParams);

        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                // The mode is read from the context each time a watch is made, not when the maker
                // is built.
                Component<? extends Mode> actualMode = context.getCurrentMode();
                NextMatchAction actor = new NextMatchAction(getExpression(), out, context);
                actor.setMode(actualMode);
                actor.setWatchManager(watchManager);
                return new Trigger(AnchorPattern.getInstance(), actor);
            }
        };
    }

}

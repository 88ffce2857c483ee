/*
 * Decides whether an apply-templates instruction can be streamed and builds the runtime structures
 * that drive it. computeStreamability checks the posture of the select expression. A grounded
 * selection goes straight to the general composite rules. A streamed selection is rejected if it
 * is sorted, uses a fixed mode not declared streamable, or has climbing or crawling posture; any
 * other case goes to the general rules. getWatchMaker builds an ApplyTemplatesAction bound to the
 * target mode and attaches it either to a Trigger on a streaming pattern or to the select
 * expression's transmission flow. makeItemFeed supplies an ApplyTemplatesFeed instead.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.ApplyTemplatesFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.ApplyTemplatesAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * Adjunct class for ApplyTemplates instructions
 */

public class ApplyTemplatesAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        // After this replacement every later "reasons != null" test holds, so messages are always
        // added, though a caller that passed null never sees them.
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        ApplyTemplates exp = (ApplyTemplates)this.getExpression();
        PostureAndSweep selectPS = exp.getSelectExpression().getStreamability(allowExtensions, contextInfo, reasons);
        // A grounded select yields no streamed nodes, so the mode, sort and posture restrictions
        // below are skipped and only the general rules decide.
        if (selectPS.getPosture() == Posture.GROUNDED) {
            return Streamability.generalStreamabilityRules(exp, exp.operands(), allowExtensions, contextInfo, reasons);
        }

        // A sorted selection is refused here only when the select is not grounded.
        if (exp.getSelectExpression() instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Cannot use sorting in a streamable template");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        Mode mode = exp.getMode();
        // An instruction that uses the current mode, or one whose mode is null, passes this check.
        if (!exp.usesCurrentMode() && mode != null && !mode.isDeclaredStreamable()) {
            if (reasons != null) {
                reasons.add("Cannot use a non-streamable mode in a streamable template");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // Climbing and crawling postures are refused outright; every other posture is passed to
        // the general rules, which weigh the select together with all other operands.
        if (selectPS.getPosture() == Posture.CLIMBING) {
            if (reasons != null) {
                reasons.add("In a streaming apply-templates instruction, the select " +
                                     "expression cannot select ancestors or attributes " +
                                     "(that is, it must not have climbing posture)");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else if (selectPS.getPosture() == Posture.CRAWLING) {
            if (reasons != null) {
                reasons.add("In a streaming apply-templates instruction, the select " +
                                     "expression cannot select descendant elements " +
                                     "(that is, it must not have crawling posture)");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else {
            return Streamability.generalStreamabilityRules(exp, exp.operands(), allowExtensions, contextInfo, reasons);
        }

    }

    @Override
    public WatchMaker getWatchMaker(final boolean forGrouping) throws XPathException {
        final ApplyTemplates instruction = (ApplyTemplates)getExpression();
        Expression select = instruction.getSelectExpression();
        WithParam[] actualParams = instruction.getActualParams();
        WithParam[] tunnelParams = instruction.getTunnelParams();
        // Both the ordinary and the tunnel parameters are passed to checkParams before any
        // WatchMaker is built.
        checkParams(actualParams);
        checkParams(tunnelParams);

        // A selection that can be matched as a pattern is preferred. Without a pattern, the
        // select's adjunct must be a TransmissionAdjunct that can build a flow; otherwise null is
        // returned.
        final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
        final StreamingAdjunct selectAdjunct = Expression.makeStreamingAdjunct(getConfiguration(), select);
        if (selection == null && !(selectAdjunct instanceof TransmissionAdjunct)) {
            return null;
        }

        return new WatchMaker() {
            public Trigger makeWatch(WatchManager watchManager, final Feed out, XPathContext context) throws XPathException {
                // The target mode is resolved from the dynamic context each time a watch is made,
                // so each watch uses the mode that applies in its own context.
                Component<? extends Mode> actualMode = instruction.getTargetMode(context);
                final ApplyTemplatesAction action =
                        new ApplyTemplatesAction(ApplyTemplatesAdjunct.this.getExpression(), out, context);
                action.setMode(actualMode);
                action.setWatchManager(watchManager);
                // The pattern takes priority. The cast in the else branch is sound because the
                // earlier check returned null when there was neither a pattern nor a
                // TransmissionAdjunct.
                if (selection != null) {
                    return new Trigger(selection, action);
                } else {
                    return ((TransmissionAdjunct)selectAdjunct).
                            makeTransmissionFlow(watchManager, select, action, context);
                }
            }
        };
    }

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // This item-by-item feed is an alternative to the pattern-driven Trigger built by
        // getWatchMaker.
        return new ApplyTemplatesFeed((ApplyTemplates)getExpression(), out, context);
    }

    protected static void checkParams(WithParam[] params) throws XPathException {

    }
}

/*
 * Classifies one axis step over a streamed document and gives it a streaming pattern and a watch
 * maker. toStreamingPattern turns subtree axes into a pattern, and getWatchMaker builds a Trigger
 * from a pattern made by StreamingPatternMaker. computeStreamability maps the context item's
 * posture and the axis to a result posture and sweep. When the result is free-ranging from a
 * climbing, striding or crawling context, it also records a reason message.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct for an AxisExpression evaluated against a streamed document.
 */
public class AxisExpressionAdjunct extends StreamingAdjunct {

    /**
     * Construct a streaming pattern for the axis expression. Only axes that stay within
     * the subtree of the context node can be turned into a pattern.
     *
     * @param config the Saxon Configuration
     * @return a Pattern that recognizes any node selected by this
     * AxisExpression; or null if no such streaming pattern can be constructed.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // The attached expression must be an AxisExpression; any other kind fails this cast with a
        // ClassCastException.
        AxisExpression ae = (AxisExpression) getExpression();
        int axis = ae.getAxis();
        try {
            // isSubtreeAxis is indexed by the axis number. An axis that leaves the context node's
            // subtree (the parent axis, for example) yields no pattern, while the child axis goes
            // on to the else branch.
            if (!AxisInfo.isSubtreeAxis[axis]) {
                return null;
            } else {
                // Build the pattern from the expression "./axis::nodetest"
                SlashExpression s = new SlashExpression(new ContextItemExpression(), ae.copy());
                // A failure in toPattern is caught and also mapped to null, so callers cannot tell
                // "not a subtree axis" apart from "conversion failed".
                return s.toPattern(config, true);
            }
        } catch (XPathException e) {
            return null;
        }
    }

    /**
     * Return a WatchMaker object representing the functionality
     * of this streaming operation
     *
     * @param forGrouping this's value is ignored
     * @return a WatchMaker whose trigger matches the selected nodes, or null if
     * no streaming pattern can be constructed
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final Configuration config = getConfiguration();
        final List<String> failures = new ArrayList<String>();
        // The pattern is computed once per call, and every Trigger made by the returned WatchMaker
        // shares it.
        final Pattern pattern =
                StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
        if (pattern != null) {
            return new WatchMaker() {
                public Trigger makeWatch(final WatchManager watchManager,
                        final Feed out,
                        XPathContext context)
                                throws XPathException {
                    // Each Trigger pairs the shared pattern with the supplied output feed, so the
                    // selected nodes go straight to out.
                    return new Trigger(pattern, out);
                }
            };
        } else {
            // A null WatchMaker tells the caller that this step cannot be watched by pattern.
            return null;
        }
    }

    /**
     * The context posture is decided first and the axis second. For example, a STRIDING context
     * with the child axis gives STRIDING and CONSUMING. A CRAWLING context with a child step whose
     * test allows elements, with allowExtensions false, gives free-ranging plus a reason.
     */
    @Override
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        AxisExpression exp = (AxisExpression)getExpression();
        Posture contextPosture = contextInfo.getContextItemPosture();
        final int axis = exp.getAxis();
        final NodeTest test = exp.getNodeTest();

        switch (contextPosture) {
            case GROUNDED:
                // From a grounded context item, every axis stays grounded and motionless, whatever
                // axis or test is used.
                return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
            case ROAMING:
                // A roaming context stays roaming and free-ranging, and no reason is added for it.
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;

            case CLIMBING:
                switch (axis) {
                    // From a climbing node, the upward axes and self select only nodes already on
                    // the ancestor path, so they stay climbing and motionless.
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    // Attributes and namespaces of a climbing node are read without moving through
                    // the stream, which gives striding and motionless.
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    default:
                        //allowExtensions has no effect here
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }

            case STRIDING:

                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        // Upward steps from a striding node reach its ancestors, which gives
                        // climbing and motionless.
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                    case AxisInfo.SELF:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                        // Children of a striding node are met in document order without nesting,
                        // so the result stays striding but consumes the stream.
                        return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        // When the node test admits only kinds that Streamability reports as
                        // childless, the descendants cannot contain one another, so the result
                        // stays striding. Otherwise the selected nodes may nest and the result is
                        // crawling.
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else {
                            return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
                        }
                    default:
                        //allowExtensions has no effect here
                        addFreeRangingMessage(exp, axis, contextPosture, reasons);
                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }

            case CRAWLING:

                switch (axis) {
                    case AxisInfo.ANCESTOR:
                    case AxisInfo.ANCESTOR_OR_SELF:
                    case AxisInfo.PARENT:
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    case AxisInfo.ATTRIBUTE:
                    case AxisInfo.NAMESPACE:
                        return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                    case AxisInfo.CHILD:
                    case AxisInfo.DESCENDANT:
                    case AxisInfo.DESCENDANT_OR_SELF:
                        // From a crawling context, downward steps stay striding only for childless
                        // kinds. Other node kinds give crawling only when extensions are allowed.
                        if (Streamability.isChildlessNodeKind(test)) {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else if (allowExtensions) {
                            return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
                        }
                        // This break leads to the shared free-ranging result below, with its
                        // reason message.
                        break;
                    case AxisInfo.SELF:
                        // Self on a crawling node selects that same node, so the posture is kept
                        // and nothing is consumed.
                        return new PostureAndSweep(Posture.CRAWLING, Sweep.MOTIONLESS);
                    default:
                        break;
                }
                addFreeRangingMessage(exp, axis, contextPosture, reasons);
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;

            default:
                // Any posture not handled above becomes free-ranging without recording a reason.
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

    }

    private static void addFreeRangingMessage(Expression exp, int axis, Posture contextPosture,
                                              List<String> reasons) {
        // When reasons is null the message is skipped. Otherwise it names the axis, the posture
        // and the expression's line number.
        if (reasons != null) {
            reasons.add("Cannot use the " + AxisInfo.axisName[axis] +
                    " axis when context posture is " + contextPosture.toString() + " (line " + exp.getLocation().getLineNumber() + ")");
        }
    }
}

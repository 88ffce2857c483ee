package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.MotionlessFeed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.functions.xslt3.AccumulatorFn;
import com.welromex.functions.xslt3.SnapshotFn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;

/**
 * This class defines the inversion of an expression subtree, that is, an expression in which streamable search
 * paths are inverted to become observers. Note that unlike most subclasses of Expression, this is not
 * a unitary object, but a path containing multiple expression objects.
 */

public class Inversion {

    /**
     * Actions run from outermost to innermost. getWatch wraps the feed with each item-feed action
     * in turn and stops at the first watch action. A complete route therefore ends with a watch
     * (pushMethod 8).
     */
    private List<PushAction> route = new ArrayList<PushAction>();

    /**
     * Construct an inversion of an expression - that is, a push-based or event-driven implementation - that can
     * be used for evaluating the expression on streamed input.
     * @param exp the expression to be inverted
     * @throws XPathException if the expression cannot be inverted
     * @param forGrouping true if invoked to support xsl:for-each-group; false otherwise
     */

    public static Inversion invertExpression(final Expression exp, final boolean forGrouping) throws XPathException {
        Inversion route = new Inversion();
        // In the easiest case, the root expression is itself consuming.
        if (exp.getSweep() == Sweep.CONSUMING) {
            PushAction action = makePushAction(exp, forGrouping);
            if (action != null) {
                route.append(action);
                // A watch action reads the input itself, so there is nothing below it to invert.
                // Only item-feed actions need their consuming operand explored.
                if (action.watchMaker == null) {
                    processChildExpressions(exp, action, route, forGrouping);
                }
            }
            List<PushAction> actions = route.getRoute();
            // Every action except the last only transforms a feed. If the last action is not a
            // watch, nothing would ever receive source events.
            if (actions.get(actions.size()-1).pushMethod != 8) {
                XPathException err = new XPathException("No streamable path found in expression " + exp.toShortString(), "SXST0060");
                err.setLocator(exp.getLocation());
                throw err;
            }

        } else if (exp.getSweep() == Sweep.MOTIONLESS) {
            // The route is empty, so add a single watch that passes the input to the motionless expression.
            if (route.getRoute().isEmpty()) {
                // A motionless body never reaches a post-descent phase, so a call to
                // accumulator-after anywhere inside it is rejected here.
                if (dependsOnPostDescentAccumulator(exp)) {
                    XPathException err = new XPathException("Call to post-descent accumulator function occurs " +
                            "within a template that does not consume the input", "XTDE3420");
                    err.setLocator(exp.getLocation());
                    throw err;
                }

                PushAction action = new PushAction();
                action.watchMaker = new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                        MotionlessFeed feed = new MotionlessFeed(exp, out, context);
                        // The anchor pattern fires at the node where the watch is set up, so the
                        // motionless expression sees only that starting node.
                        return new Trigger(AnchorPattern.getInstance(), feed);
                    }
                };
                action.pushMethod = 8;
                action.expression = Literal.makeEmptySequence();
                route.append(action);
            }
        } else {
            // Only consuming and motionless sweeps are handled here.
            throw new IllegalStateException();
        }
        return route;

    }

    /**
     * Process the child expressions of an expression that has been found to be a streamable push call. This may involve
     * adding another of these expressions to the route, or adding this expression to the feed of the argument
     * expression.
     *
     * @param parent the expression to be analysed
     * @param parentAction the PushAction for this expression
     * @param route the inversion that constructs the range of push actions
     * @param forGrouping      true if invoked to support xsl:for-each-group; false otherwise
     */


    private static void processChildExpressions(Expression parent, PushAction parentAction, Inversion route, boolean forGrouping) throws XPathException {
        // i counts every operand, including those with a different focus. This keeps it in step
        // with the operand index expected by adjunct.getFeedMaker.
        int i = 0;
        Expression firstStreamingChild = null;
        for (final Operand info : parent.operands()) {
            Expression child = info.getChildExpression();
            // Operands evaluated with a different focus do not read the streamed context, so they
            // play no part in the route.
            if (info.hasSameFocus()) {
                Sweep sweep = child.getSweep();
                if (sweep == Sweep.CONSUMING) {
                    // either there is a single consuming child, or a single consuming path
                    if(firstStreamingChild != null) {
                        XPathException err = new XPathException("Expression " + parent.getExpressionName() +
                            " has more than one subexpression that reads descendants. The first is " + firstStreamingChild.toString() +
                            "; the second is " + child.toString(), "SXST0060");
                        err.setLocator(parent.getLocation());
                        throw err;

                    }
                    PushAction childAction = makePushAction(child, forGrouping);
                    // A grounded parent cannot hold streamed nodes. For absorption usage, a
                    // CopyOfFeed is placed between parent and child, so the child's nodes arrive
                    // as copies. xsl:copy-of and snapshot() are excluded because they already
                    // produce copies.
                    if (parent.getPosture() == Posture.GROUNDED &&
                            child.getPosture() != Posture.GROUNDED) {
                        if (info.getOperandRole().getUsage() == OperandUsage.ABSORPTION && !(parent instanceof CopyOf) && !parent.isCallOn(SnapshotFn.class)) {
                            PushAction copyAction = new PushAction();
                            copyAction.pushMethod = 16;
                            copyAction.feedMaker = new FeedMaker() {
                                public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                                    return new CopyOfFeed(watchManager, out, context);
                                }
                            };

                            // Appended before childAction, so the child's watch writes into the
                            // copy feed, and the copy feed writes into the parent's feed.
                            route.append(copyAction);
                        }
                    }
                    route.append(childAction);

                    // The parent's feed is chosen by operand position. If the consuming operand is
                    // the second one, getFeedMaker(1) is used.
                    parentAction.feedMaker = parentAction.adjunct.getFeedMaker(i);
                    parentAction.streamingChildSequence = i;
                    if (childAction.watchMaker == null) {
                        processChildExpressions(child, childAction, route, forGrouping);
                    }
                    // Recorded so that a second consuming operand is reported, and so that
                    // motionless operands after this one may call accumulator-after.
                    firstStreamingChild = child;
                } else if (child instanceof ContextItemExpression) {
                    // Within the child action, send context node to this expression
                    PushAction childAction = new PushAction();
                    childAction.expression = child;
                    childAction.pushMethod = 8;
                    childAction.watchMaker = new WatchMaker() {
                        public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                            if (forGrouping) {
                                // accept only the first item
                                out = new FilteringFeed(out, context, new FilteringFeed.Filter() {
                                    public int matches(Item item, int position) throws XPathException {
                                        // Position 1 maps to 1 and every later position maps to 2.
                                        return position == 1 ? FilteringFeed.ACCEPT : FilteringFeed.REJECT_ALL;
                                    }
                                });
                            }
                            CopyOfFeed copy = new CopyOfFeed(watchManager, out, context);
                            return new Trigger(AnchorPattern.getInstance(), copy);
                        }
                    };
                    route.append(childAction);

                    parentAction.feedMaker = parentAction.adjunct.getFeedMaker(i);
                    parentAction.streamingChildSequence = i;
                } else if (sweep == Sweep.MOTIONLESS){
                    // A motionless child may only call a post-descent accumulator after a consuming sibling
                    if (firstStreamingChild == null && dependsOnPostDescentAccumulator(child)) {
                        XPathException err = new XPathException("Call to post-descent accumulator function " +
                                "occurs within an instruction that is not a post-descent instruction", "XTDE3420");
                        err.setLocator(child.getLocation());
                        throw err;
                    }
                } else {
                    // Only consuming and motionless sweeps are handled here.
                    throw new IllegalStateException();
                }
            }
            i++;
        }

    }

    /**
     * Check whether an expression depends on a post-descent accumulator
     * @param exp the expression to be tested
     * @return true if the expression depends on a post-descent accumulator
     */

    private static boolean dependsOnPostDescentAccumulator(Expression exp) {
        // Every operand is searched, whatever its focus, so a call nested inside a predicate or
        // argument also counts.
        if (exp.isCallOn(AccumulatorFn.AccumulatorAfter.class)) {
            return true;
        } else {
            for (Operand o : exp.operands()) {
                if (dependsOnPostDescentAccumulator(o.getChildExpression())) {
                    return true;
                }
            }
            return false;
        }
    }


    /*
    * Make a PushAction - that is, build an action within an Inversion that can be used to push-process
    * an expression (actually, the subtree of this expression that is in streamable path; not including
    * streamable subexpressions along other axes)
    * @param exp the expression to be inverted
    * @return a PushAction related to this expression
    */

    private static PushAction makePushAction(Expression exp, final boolean forGrouping) throws XPathException {
        Configuration config = exp.getConfiguration();
        Operand consumingChild = Streamability.getConsumingOperand(exp);
        PushAction action = new PushAction();
        action.expression = exp;
        action.adjunct = Expression.makeStreamingAdjunct(config, exp);
        // Choices are made in this order: the adjunct's own watch, then an item feed when a
        // consuming operand exists, then an implicit copy driven by a streaming pattern. If none
        // applies, an error is raised.
        action.watchMaker = action.adjunct.getWatchMaker(forGrouping);
        if (action.watchMaker != null) {
            // The expression's evaluation method is kept equal to the push method chosen for its
            // action.
            exp.setEvaluationMethod(8);
            action.pushMethod = 8;
            return action;
        } else if (consumingChild != null) {
            action.pushMethod = 16;
            exp.setEvaluationMethod(16);
            return action;
        } else {
            List<String> failures = new ArrayList<String>();
            final Pattern selection = StreamingPatternMaker.makeStreamingPattern(exp, config, failures);
            if (selection != null) {
                if (!forGrouping) {
                    config.getLogger().warning("** Warning: implicit copy generated for " + exp.toShortString() + " at line "
                            + exp.getLocation().getLineNumber() + " **");
                }
                // The whole selection is copied, and the expression then works on those copies.
                action.watchMaker = new WatchMaker() {
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                        return CopyOfFeed.getWatch(out, selection, watchManager, context);
                    }
                };
                action.pushMethod = 8;
                return action;
            } else {
                throw new XPathException("No watch found for " + exp.toShortString());
            }
        }
    }

    /**
     * Make a copy of the route.
     * @return a copy of this action route.
     */

    public Inversion copy() {
        Inversion result = new Inversion();
        // The copy has its own list but shares the PushAction objects. Changing a field of an
        // action affects both routes.
        result.route.addAll(route);
        return result;
    }

    public void append(PushAction action) {
        route.add(action);
    }

    public void prepend(PushAction action) {
        // Adds the action at the outermost position.
        route.add(0, action);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PushAction> getRoute() {
        return route;
    }

    /**
     * Create a stack of Watches for a given subtree of the route.
     *
     * @param watchManager The WatchManager, used for managing a stack of triggers for a node in the source document
     * @param parentFeed   the output to which the result document is to be passed
     * @param context      dynamic context at the point the watches are set up
     * @return the first (outermost) Trigger in the sequence.
     */
    public Trigger getWatch(WatchManager watchManager, Feed parentFeed, XPathContext context) throws XPathException {
        // For a route [item feed A, item feed B, watch C], the feed becomes A(parentFeed), then
        // B(A(parentFeed)). C's watch is made with that feed and returned. Actions after the first
        // watch are never reached.
        List<PushAction> route = getRoute();
        for (PushAction action : route) {
            int pushMethod = action.pushMethod;
            FeedMaker feedMaker = action.feedMaker;
            final Expression exp = action.getExpression();
            if (pushMethod == 16) {
                if (feedMaker == null) {
                    XPathException err = new XPathException("Streaming is not possible for " + exp.getExpressionName()
                            + " expression. (No feedMaker available for item feed)", "SXST0060");
                    err.setLocator(exp.getLocation());
                    throw err;
                }
                parentFeed = feedMaker.makeItemFeed(watchManager, parentFeed, context);
            } else if (pushMethod == 8) {
                WatchMaker watchMaker = action.watchMaker;
                if (watchMaker == null) {
                    XPathException err = new XPathException("Streaming is not possible for " + exp.getExpressionName()
                            + "expression. (Internal error: watch action with no watch maker)", "SXST0060");
                    err.setLocator(exp.getLocation());
                    throw err;
                }
                return watchMaker.makeWatch(watchManager, parentFeed, context);
            } else {
                throw new IllegalStateException("unknown push method " + pushMethod);
            }
        }
        // Reached only when the route holds no watch action. ErrorType matches no node, so this
        // trigger never fires.
        return new Trigger(new NodeTestPattern(ErrorType.getInstance()), parentFeed);
    }

    /**
     * Class defining the details of a push-processing activity, which may be of type WATCH, or may have an associated
     * FeedMaker, or both
     */

    public static class PushAction {
        public Expression expression;       // mainly for diagnostics & explain() output
        public int streamingChildSequence;
        public StreamingAdjunct adjunct;
        public int pushMethod;              // 8 = watch, 16 = item feed
        public FeedMaker feedMaker;
        public WatchMaker watchMaker;

        public Expression getExpression() {
            return expression;
        }
    }

    /**
     * Display the streaming action as an XML element for diagnostics
     * @param out the display output
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("streamingRoute");
        // Listed innermost first, the reverse of route order.
        for (int i=route.size()-1; i>=0; i--) {
            PushAction action = route.get(i);
            out.startSubsidiaryElement("expression");
            out.emitAttribute("name", action.getExpression() == null ? "*unknown*" : action.getExpression().getExpressionName());
            out.emitAttribute("method", getMethodName(action.pushMethod));
            out.endSubsidiaryElement();
        }
        out.endElement();
    }

    private String getMethodName(int pushMethod) {
        switch (pushMethod) {
            case 8: return "watch";
            case 16: return "itemFeed";
            default: return "" + pushMethod;
        }
    }
}

/*
 * Picks, for each compiled expression, the object that carries its streaming behaviour, and gives
 * the default behaviour that the specialised adjuncts override. makeStreamingAdjunct returns an
 * adjunct with no expression set, and most other methods read that expression, so setExpression
 * must be called before them. Streamability analysis goes through getStreamability to
 * computeStreamability. At run time a null from getWatchMaker means the expression is evaluated by
 * the feed that getFeedMaker makes for its consuming operand. The default feed buffers that
 * operand's items, briefly puts a literal of them in the operand's place and evaluates the
 * expression in the ordinary way.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.functions.xslt3.SnapshotFn;
import com.welromex.xslt3.instruct.Fork;
import com.welromex.xslt3.instruct.IterateInstr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ApplyImports;
import net.sf.saxon.expr.instruct.ApplyTemplates;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.NextMatch;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.WherePopulated;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.ma.map.NewMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * The streaming adjunct of an expression: the part of its streaming support that the enterprise
 * edition adds. This base class applies the general streamability rules, makes no watch of its own,
 * and makes a feed that gathers the items of the consuming operand and then evaluates the expression
 * with them as that operand's value.
 */
public class StreamingAdjunct {

    /** The adjunct class for each host expression class that has one of its own. */
    private static final Map<Class<?>, Supplier<StreamingAdjunct>> ADJUNCTS = new HashMap<Class<?>, Supplier<StreamingAdjunct>>();

    static {
        // Keys are exact classes, and subclasses of a key are found by the superclass walk in
        // makeStreamingAdjunct. Each value is a constructor reference, so every lookup yields a
        // fresh adjunct rather than a shared one.
        ADJUNCTS.put(AxisExpression.class, AxisExpressionAdjunct::new);
        ADJUNCTS.put(RootExpression.class, RootExpressionAdjunct::new);
        ADJUNCTS.put(VariableReference.class, VariableReferenceAdjunct::new);
        ADJUNCTS.put(ForEach.class, ForEachAdjunct::new);
        ADJUNCTS.put(Block.class, BlockAdjunct::new);
        ADJUNCTS.put(CopyOf.class, CopyOfAdjunct::new);
        ADJUNCTS.put(LetExpression.class, LetExpressionAdjunct::new);
        ADJUNCTS.put(SortExpression.class, SortExpressionAdjunct::new);
        // These keys are function classes, not expression classes: they are reached because
        // makeStreamingAdjunct starts its lookup from the function that a call targets.
        ADJUNCTS.put(SnapshotFn.class, SnapshotFnAdjunct::new);
        ADJUNCTS.put(Trace.class, TraceAdjunct::new);
        ADJUNCTS.put(Fork.class, ForkAdjunct::new);
        ADJUNCTS.put(IterateInstr.class, IterateAdjunct::new);
        ADJUNCTS.put(Choose.class, ChooseAdjunct::new);
        ADJUNCTS.put(ApplyTemplates.class, ApplyTemplatesAdjunct::new);
        ADJUNCTS.put(NextMatch.class, NextMatchAdjunct::new);
        ADJUNCTS.put(ApplyImports.class, ApplyImportsAdjunct::new);
        ADJUNCTS.put(Copy.class, CopyAdjunct::new);
        // Element construction uses the parent-constructor adjunct, whose feed writes the tags
        // around the content as it streams.
        ADJUNCTS.put(FixedElement.class, ParentConstructorAdjunct::new);
        ADJUNCTS.put(WherePopulated.class, WherePopulatedAdjunct::new);
        ADJUNCTS.put(AdjacentTextNodeMerger.class, AdjacentTextNodeMergerAdjunct::new);
        ADJUNCTS.put(ResultDocument.class, ResultDocumentAdjunct::new);
        ADJUNCTS.put(NewMap.class, NewMapAdjunct::new);
        ADJUNCTS.put(ForEachGroup.class, ForEachGroupAdjunct::new);
        ADJUNCTS.put(TryCatch.class, TryCatchAdjunct::new);
        ADJUNCTS.put(BooleanFn.class, BooleanFnAdjunct::new);
    }

    /**
     * Make the streaming adjunct for an expression of the host: the one its class (or the nearest
     * superclass) has in the table, else this general one. A call on a system or integrated function
     * has the one of the function's class.
     */
    public static StreamingAdjunct makeStreamingAdjunct(Expression exp) {
        // For a system or integrated function call, the lookup starts from the called function's
        // class, not the call's class, so calls such as boolean() find their entries. Any other
        // expression starts from its own class.
        Class<?> start = exp instanceof SystemFunctionCall ? ((SystemFunctionCall) exp).getTargetFunction().getClass()
                : exp instanceof IntegratedFunctionCall ? ((IntegratedFunctionCall) exp).getFunction().getClass() : exp.getClass();
        // Walking up the superclass chain lets a subclass of a registered class get that class's
        // adjunct; the nearest registered ancestor wins.
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            Supplier<StreamingAdjunct> maker = ADJUNCTS.get(c);
            if (maker != null) {
                return maker.get();
            }
        }
        // Reached when no class up to Object is registered; the general streamability rules and
        // the buffering feed then apply.
        return new StreamingAdjunct();
    }

    /**
     * The host expression, null until setExpression is called. getConfiguration,
     * computeStreamability, getFeedMaker and operand all dereference it.
     */
    private Expression expression;

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    public Configuration getConfiguration() {
        return expression.getConfiguration();
    }

    /**
     * Get the posture and sweep of the expression
     */
    public PostureAndSweep getStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        // Both methods are overridable. This one only delegates, so an override of
        // computeStreamability still takes effect through it.
        return computeStreamability(allowExtensions, contextInfo, reasons);
    }

    /**
     * The general streamability rules. The context item expression has the posture of the context
     * item and is motionless.
     */
    public PostureAndSweep computeStreamability(boolean allowExtensions, ContextItemStaticInfo contextInfo, List<String> reasons) {
        // This case is checked before the general rules: the context item expression does not move
        // in the stream and takes the posture that contextInfo gives for the context item.
        if (expression instanceof ContextItemExpression) {
            return new PostureAndSweep(contextInfo.getContextItemPosture(), Sweep.MOTIONLESS);
        }
        // Every operand of the expression is handed to the general rules together with the
        // expression itself.
        return Streamability.generalStreamabilityRules(expression, expression.operands(), allowExtensions, contextInfo, reasons);
    }

    /**
     * A pattern that selects the nodes the expression selects, when one can be made; the general
     * answer is that none can.
     */
    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    /**
     * Make a WatchMaker for the expression, if it is evaluated as a watch of its own; null (the
     * general answer) if it is evaluated as a feed fed by its consuming operand.
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return null;
    }

    /**
     * Make the FeedMaker for the expression when operand {@code arg} is the one that consumes the
     * stream: an adjunct that is a FeedMaker itself makes the feed; else the feed gathers that
     * operand's items (grounded ones), and when it closes, evaluates the expression with them as the
     * operand's value and hands the result on.
     */
    public FeedMaker getFeedMaker(final int arg) throws XPathException {
        // A subclass that itself implements FeedMaker is returned as its own maker, and arg is
        // then not used.
        if (this instanceof FeedMaker) {
            return (FeedMaker) this;
        }
        return new FeedMaker() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                return new ItemFeed(expression, out, context) {
                    // The gathered items of the consuming operand. processItem only appends, so
                    // nothing is handed on before close.
                    private final List<Item> items = new ArrayList<Item>();

                    public void processItem(Item item) {
                        items.add(item);
                    }

                    @Override
                    public void close() throws XPathException {
                        // When hasFailed reports a failure, the expression is not evaluated and
                        // only the inherited close runs.
                        if (!hasFailed()) {
                            // arg counts every operand, in the same way as operand(int).
                            Operand operand = operand(arg);
                            Expression select = operand.getChildExpression();
                            // Put a literal of the gathered items in the consuming operand's place
                            // so that ordinary pull evaluation sees them as that operand's value.
                            // For example, with arg 0 and three gathered items, operand 0 briefly
                            // becomes a literal of those three.
                            operand.setChildExpression(Literal.makeLiteral(new SequenceExtent(items)));
                            // Evaluation runs on the shared compiled expression, so the original
                            // operand must be put back even if evaluation throws; otherwise later
                            // evaluations would see this run's items.
                            try {
                                processItems(getExpression().iterate(getContext()), getResult());
                            } finally {
                                operand.setChildExpression(select);
                            }
                        }
                        // The inherited close is called whether or not the expression was
                        // evaluated.
                        super.close();
                    }
                };
            }
        };
    }

    /** The operand of the expression at this position (counting every operand). */
    protected Operand operand(int index) {
        // Counts through operands() in the order it yields them. For example, index 1 returns the
        // second operand yielded.
        int i = 0;
        for (Operand o : expression.operands()) {
            if (i++ == index) {
                return o;
            }
        }
        // An index at or beyond the number of operands throws, rather than returning null.
        throw new IllegalArgumentException("No operand " + index + " in " + expression.toShortString());
    }
}

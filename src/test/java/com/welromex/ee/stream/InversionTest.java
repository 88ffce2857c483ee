/*
 * Checks how streamable expressions are inverted into routes of push actions, how streaming
 * patterns match beneath an anchor, and how the adjunct classes build their watches. Every
 * expression first goes through analysed, which attaches a shared static context and runs the
 * streamability analysis in a striding context. Inversion and pattern making work on expressions
 * analysed this way. A route is shown as a list of expression names, each tagged watch or feed,
 * with copy standing for an action that has no expression. Small trees are built with TinyBuilder
 * so that patterns can be matched against real nodes.
 */
package com.welromex.ee.stream;

import static com.welromex.ee.stream.StreamabilityTest.STRIDING;
import static com.welromex.ee.stream.StreamabilityTest.step;
import static com.welromex.ee.stream.StreamabilityTest.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.stream.adjunct.ComposingAdjunct;
import com.welromex.ee.stream.adjunct.InspectionAdjunct;
import com.welromex.ee.stream.adjunct.RootExpressionAdjunct;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.TransmissionAdjunct;
import com.welromex.ee.stream.feed.CopyOfFeed;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.xslt3.instruct.Accumulator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;

import org.junit.Test;

/** Inversion of streamable expressions into routes of watches and feeds, and the routes the adjuncts make. */
public class InversionTest {

    /**
     * One configuration serves all the tests; the static context, pipelines and controllers are
     * all made from it.
     */
    private static final EnterpriseConfiguration CONFIG = new EnterpriseConfiguration();
    private static final RetainedStaticContext RSC = new RetainedStaticContext(CONFIG, Configuration.XSLT);

    private static <E extends Expression> E analysed(E exp) {
        // Attaches the shared static context and then analyses the expression in a striding
        // context; the result is ignored, and only the analysis run on the expression is wanted.
        exp.setRetainedStaticContext(RSC);
        exp.getStreamability(false, STRIDING, null);
        return exp;
    }

    private static List<String> route(Expression body) throws XPathException {
        List<String> route = new ArrayList<String>();
        for (Inversion.PushAction a : Inversion.invertExpression(analysed(body), false).getRoute()) {
            // A pushMethod of 8 is shown as watch and any other value as feed; an action with no
            // expression is shown as copy.
            route.add((a.expression == null ? "copy" : a.expression.getExpressionName()) + (a.pushMethod == 8 ? " watch" : " feed"));
        }
        return route;
    }

    private static String failure(Expression body) {
        // Returns the error code and message of the failed inversion; if the inversion succeeds
        // the test fails, and the return after fail is never reached.
        try {
            route(body);
            fail("inverted");
            return null;
        } catch (XPathException e) {
            return e.getErrorCodeLocalPart() + " " + e.getMessage();
        }
    }

    private static Expression accumulatorAfter() throws XPathException {
        // A value-of over accumulator-after('a'), the call whose placement the post-descent test
        // checks.
        return valueOf(SystemFunction.makeCall("accumulator-after", RSC, new StringLiteral("a")));
    }

    @Test
    public void routesRunFromTheOutermostFeedToTheWatchOnTheInput() throws XPathException {
        // A route reads from the outermost feed inward and ends at the watch that selects from the
        // input: here for-each feeds its body from a watch on the child step.
        assertEquals("[ForEach feed, AxisExpression watch]",
                route(new ForEach(step(AxisInfo.CHILD, Type.ELEMENT), valueOf(new ContextItemExpression()))).toString());
        // copy-of composes its copies at the nodes that its select's pattern matches
        assertEquals("[CopyOf watch]", route(new CopyOf(new ContextItemExpression())).toString());
        // a grounded expression absorbing streamed nodes reads copies of them
        assertEquals("[ValueOf feed, copy feed, AxisExpression watch]", route(valueOf(step(AxisInfo.CHILD, Type.ELEMENT))).toString());
        // a motionless body is evaluated once, at the node where its watch is set up
        assertEquals("[Literal watch]", route(valueOf(step(AxisInfo.ATTRIBUTE, Type.ATTRIBUTE))).toString());
    }

    @Test
    public void postDescentAccumulatorNeedsAConsumingBody() throws XPathException {
        // On its own the accumulator call consumes nothing, so the error names the template.
        assertEquals("XTDE3420 Call to post-descent accumulator function occurs within a template that does not consume the input",
                failure(accumulatorAfter()));
        // Placed before the consuming instruction, the call is reported as lying outside a
        // post-descent instruction.
        assertEquals("XTDE3420 Call to post-descent accumulator function occurs within an instruction that is not a "
                + "post-descent instruction", failure(new Block(new Expression[]{accumulatorAfter(), valueOf(new ContextItemExpression())})));
        // Placed after the consuming value-of, the block inverts, and the accumulator call adds no
        // action of its own to the route.
        assertEquals("[Block feed, ValueOf feed, ContextItemExpression watch]",
                route(new Block(new Expression[]{valueOf(new ContextItemExpression()), accumulatorAfter()})).toString());
    }

    private static NodeInfo tree(String xml) throws XPathException {
        // Builds an untyped tiny tree from a string; the root returned is the document node, so
        // its first child is the outer element.
        TinyBuilder builder = new TinyBuilder(CONFIG.makePipelineConfiguration());
        Sender.send(new StreamSource(new StringReader(xml)), builder, new ParseOptions());
        return builder.getCurrentRoot();
    }

    private static NodeInfo child(NodeInfo node) {
        // The first child, or null when there is none.
        return node.iterateAxis(AxisInfo.CHILD).next();
    }

    @Test
    public void axisStepPatternSelectsFromTheAnchorOnly() throws XPathException {
        Expression childStep = analysed(step(AxisInfo.CHILD, Type.ELEMENT));
        Pattern pattern = childStep.toStreamingPattern(CONFIG);
        NodeInfo doc = tree("<a><b><c/></b></a>");
        NodeInfo a = child(doc);
        // The child-step pattern matches b beneath the anchor a.
        assertTrue(pattern.matchesBeneathAnchor(child(a), a, null));
        // It does not match the grandchild c, because the step is taken from the anchor only.
        assertFalse(pattern.matchesBeneathAnchor(child(child(a)), a, null));
        // For the axis with code 7, no streaming pattern is made and null comes back.
        assertNull(analysed(step((byte) 7, Type.ELEMENT)).toStreamingPattern(CONFIG));
    }

    /**
     * A feed that writes items into a SequenceOutputter; the tests use it as the end of every flow
     * and never check its output.
     */
    private static final Feed OUT = new DecomposingFeed(new SequenceOutputter(CONFIG.makePipelineConfiguration()));

    @Test
    public void groundedCopyWithoutItsNamespacesIsStillValidated() throws XPathException {
        // A copy-of feed with no watch in front of it, fed items directly through processItem.
        CopyOfFeed feed = new CopyOfFeed(new WatchManager(CONFIG.makePipelineConfiguration()), OUT, new Controller(CONFIG).newXPathContext());
        // Turning off namespace copying must not skip validation, so the strict setting below
        // still has to reject the copy.
        feed.setCopyNamespaces(false);
        feed.setValidationOptions(Validation.STRICT, null);
        try {
            feed.processItem(tree("<a xmlns:p='urn:p'><b/></a>"));
            fail("not validated");
        } catch (ValidationException e) {
            // CONFIG has no schema loaded, so strict validation of a reports exactly one error.
            assertEquals("Validation failed: one error was reported", e.getMessage());
        }
    }

    @Test
    public void streamNotYetPreparedIsExportedWithoutARoute() {
        ExpressionPresenter out = new ExpressionPresenter();
        // This stream instruction is never type-checked or optimized, so it has no route yet, and
        // its export must not write one.
        new StreamInstr(new StringLiteral("examples/order.xml"), new CopyOf(new ContextItemExpression()), Validation.STRIP, null,
                new ArrayList<Accumulator>()).export(out);
        assertFalse(out.toString().contains("streamingRoute"));
    }

    @Test
    public void adjunctsMakeTheirWatchesFromTheConsumingOperand() throws XPathException {
        XPathContext context = new Controller(CONFIG).newXPathContext();
        WatchManager watchManager = new WatchManager(CONFIG.makePipelineConfiguration());
        // The item feed only returns out, so the test looks only at the trigger that
        // makeTransmissionFlow builds.
        TransmissionAdjunct transmission = new TransmissionAdjunct() {
            public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) {
                return out;
            }
        };
        transmission.setExpression(analysed(new CopyOf(step(AxisInfo.CHILD, Type.ELEMENT))));
        // The trigger's selection comes from the child step inside copy-of, so it matches b
        // beneath a.
        Trigger trigger = transmission.makeTransmissionFlow(watchManager, transmission.getExpression(), OUT, context);
        NodeInfo a = child(tree("<a><b/></a>"));
        assertTrue(trigger.getSelection().matchesBeneathAnchor(child(a), a, context));
        try {
            // A body that reads no stream cannot build a transmission flow, and the call fails
            // with SXST0067.
            transmission.makeTransmissionFlow(watchManager, analysed(valueOf(new StringLiteral("x"))), OUT, context);
            fail("no stream");
        } catch (XPathException e) {
            assertEquals("SXST0067", e.getErrorCodeLocalPart());
        }

        StreamingAdjunct inspection = new InspectionAdjunct() {
        };
        // A value-of over a literal has no operand that consumes the stream, so no watch maker can
        // be found.
        inspection.setExpression(analysed(valueOf(new StringLiteral("x"))));
        try {
            inspection.getWatchMaker(false);
            fail("no consuming operand");
        } catch (XPathException e) {
            assertEquals("No consuming operand found", e.getMessage());
        }
        // With a consuming child step as the operand, the watch that is made selects the children
        // of the anchor.
        inspection.setExpression(analysed(valueOf(step(AxisInfo.CHILD, Type.ELEMENT))));
        assertTrue(inspection.getWatchMaker(false).makeWatch(watchManager, OUT, context)
                .getSelection().matchesBeneathAnchor(child(a), a, context));

        ComposingAdjunct composing = new ComposingAdjunct() {
            public Feed makeComposingAction(WatchManager watchManager, Feed out, XPathContext context) {
                return out;
            }
        };
        composing.setExpression(analysed(new CopyOf(step(AxisInfo.CHILD, Type.ELEMENT))));
        assertTrue(composing.getWatchMaker(false).makeWatch(watchManager, OUT, context)
                .getSelection().matchesBeneathAnchor(child(a), a, context));
        // When asked with true, the composing adjunct offers no watch maker and returns null.
        assertNull(composing.getWatchMaker(true));

        StreamingAdjunct root = new RootExpressionAdjunct();
        // A root expression cannot be given a watch, and asking for one fails with SXST0060.
        root.setExpression(analysed(new RootExpression()));
        try {
            root.getWatchMaker(false);
            fail("root watched");
        } catch (XPathException e) {
            assertEquals("SXST0060", e.getErrorCodeLocalPart());
        }
    }
}

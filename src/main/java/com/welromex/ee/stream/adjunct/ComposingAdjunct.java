package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * ComposingAdjunct is the base class for adjuncts whose behaviour is to compose the outputs of a number
 * of transmission flows. The base class provides support for the case where there is
 * a single consuming operand which is matched by a simple streaming pattern: in this case the action
 * generates consuming watches on the streamed document when the pattern is matched. It also handles
 * an incremental consuming operand whose adjunct is a TransmissionAdjunct.
 */
public abstract class ComposingAdjunct extends StreamingAdjunct {

    /**
     * Subclasses supply the feed that receives the consuming operand's items and writes the
     * composed result to out.
     */
    public abstract Feed makeComposingAction(
            final WatchManager watchManager,
            final Feed out,
            final XPathContext context);

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Operand consumingChild = Streamability.getConsumingOperand(getExpression());
        Expression select = (consumingChild == null ? null : consumingChild.getChildExpression());

        // With no consuming operand, or when building for grouping, no watch is possible and null
        // is returned.
        if (select != null && !forGrouping) {
            // see if we can use a streaming pattern
            final Pattern selection =
                    StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);

            // Each node matching the pattern starts a new composing action, and every trigger
            // carries the watch manager's pipeline configuration.
            if (selection != null) {
                return new WatchMaker() {
                    public Trigger makeWatch(
                            final WatchManager watchManager,
                            final Feed out,
                            XPathContext context) {
                        PipelineConfiguration pipe = watchManager.getPipelineConfiguration();
                        Feed af = makeComposingAction(watchManager, out, context);
                        Trigger watch = new Trigger(selection, af);
                        watch.setPipelineConfiguration(pipe);
                        return watch;
                    }
                };
            } else {
                // Without a pattern, only an incremental operand whose adjunct is a
                // TransmissionAdjunct can drive the action. Every other case returns null.
                if (select.getPosture().isIncremental()) {
                    // if there isn't a pattern, the consuming operand's own transmission flow can still feed the action
                    final StreamingAdjunct adjunct = Expression.makeStreamingAdjunct(getConfiguration(), select);
                    if (adjunct instanceof TransmissionAdjunct) {
                        return new WatchMaker() {

                            public Trigger makeWatch(
                                    final WatchManager watchManager,
                                    final Feed out,
                                    XPathContext context) throws XPathException {
                                Feed af = makeComposingAction(watchManager, out, context);


                                return ((TransmissionAdjunct)adjunct).makeTransmissionFlow(watchManager, select, af, context);

                            }
                        };
                    }
                }
                return null;
            }
        }
        return null;
    }
}

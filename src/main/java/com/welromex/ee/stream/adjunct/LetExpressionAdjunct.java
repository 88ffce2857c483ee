/*
 * Streams an XPath let expression whose bound sequence is read from the stream. When the bound
 * sequence consumes input, its inversion gets a push action in front. That action buffers every
 * item the sequence yields. When its feed closes, it binds the buffer to the variable's local slot
 * and evaluates the return clause into the downstream receiver. Otherwise watch building goes to a
 * plain StreamingAdjunct. Streamability analysis first checks whether a context-item binding is
 * only inspected by its references, and if so sets the sequence operand's usage to inspection
 * before applying the inherited rules.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.List;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class LetExpressionAdjunct extends StreamingAdjunct {

     public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Expression select = ((LetExpression)getExpression()).getSequence();
        Expression action = ((LetExpression)getExpression()).getAction();
        if (select.getSweep() == Sweep.CONSUMING) {
            // Only the consuming case is inverted; the push action is prepended to route, the
            // copy, rather than to the inversion returned by invertExpression.
            final Inversion inversion = Inversion.invertExpression(select, false);
            final Inversion route = inversion.copy();
            Inversion.PushAction letAction = new Inversion.PushAction();
            letAction.feedMaker = new FeedMaker() {
                public Feed makeItemFeed(WatchManager watchManager, final Feed out, XPathContext context) throws XPathException {
                    return new ItemFeed(getExpression(), out, context) {

                        // Buffer for the let variable's value; it is created in open, so open must
                        // run before any item arrives or getReceiver is used.
                        private SequenceOutputter writer;

                        public void open(Terminator terminator) throws XPathException {
                            super.open(terminator);
                            writer = new SequenceOutputter(watchManager.getPipelineConfiguration());
                        }

                        public void processItem(Item item) throws XPathException {
                            writer.append(item);
                        }

                        public void close() throws XPathException {
                            // Close is the first point where the whole bound sequence is known:
                            // the buffer is bound to the variable's slot and the action runs with
                            // its output directed to the downstream feed, all before the
                            // superclass close.
                            Sequence value = writer.getSequence();
                            XPathContext context = getContext();
                            context.setReceiver(out.getReceiver());
                            context.setLocalVariable(((LetExpression) getExpression()).getLocalSlotNumber(), value);
                            action.process(context);
                            super.close();
                        }

                        // Upstream events written to this feed's receiver land in the buffer
                        // instead of going downstream; only the action's output reaches out.
                        public SequenceReceiver getReceiver() {
                            return writer;
                        }
                    };
                }
            };
            letAction.pushMethod = 16;
            letAction.streamingChildSequence = 0;
            route.prepend(letAction);
            return new WatchMaker() {
                public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
                    return route.getWatch(watchManager, out, context);
                }
            };
        } else {
            // With a non-consuming select no buffering is needed, so a fresh StreamingAdjunct for
            // the same expression supplies the default watch maker.
            StreamingAdjunct streamingAdjunct = new StreamingAdjunct();
            streamingAdjunct.setExpression(getExpression());
            return streamingAdjunct.getWatchMaker(forGrouping);
        }
    }

    public PostureAndSweep computeStreamability(boolean allowExtensions, final ContextItemStaticInfo contextInfo, List<String> reasons) {
        LetExpression expr = (LetExpression) getExpression();
        // Requires three things: the bound sequence is the context item itself, the context
        // posture is anything but grounded, and no reference anywhere in the action uses the
        // variable other than by inspection.
        if (expr.getSequence() instanceof ContextItemExpression && contextInfo.getContextItemPosture() != Posture.GROUNDED && !hasNonInspectionUsage(expr, expr.getAction())) {
            // If every reference to the let variable only inspects it, mark the
            // sequence operand as having inspection usage
            expr.getSequenceOp().setUsage(OperandUsage.INSPECTION);
        }
        return super.computeStreamability(allowExtensions, contextInfo, reasons);
    }

     /**
      * Depth-first walk over the operand tree of child, returning true as soon as it meets a
      * reference to binding whose operand usage is not inspection. Every other expression is
      * searched recursively, so a reference nested deep in the action is still found; an
      * expression with no operands yields false.
      */
     private boolean hasNonInspectionUsage(LetExpression binding, Expression child) {
         for (Operand o : child.operands()) {
             if (o.getChildExpression() instanceof VariableReference) {
                 if (((VariableReference)o.getChildExpression()).getBinding() == binding &&
                         o.getUsage() != OperandUsage.INSPECTION) {
                     return true;
                 } else if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                     return true;
                 }
             } else if (hasNonInspectionUsage(binding, o.getChildExpression())) {
                 return true;
             }
         }
         return false;
     }

}

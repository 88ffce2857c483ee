/*
 * Streams the trace function so that its input passes through unchanged while each event is
 * reported. The first operand is routed through a TraceFeed. That feed forwards open, items, close
 * and the start and end of selected parent nodes to the downstream feed. Before forwarding each
 * one, it writes a message labelled with a per-feed sequence number and the trace label to the
 * controller's trace-function destination. A stack pairs each end event with the node whose start
 * it closes.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.Stack;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * Adjunct representing the trace() function, which passes its input items and nodes
 * through unchanged while reporting each event.
 */
public class TraceAdjunct extends TransmissionAdjunct implements FeedMaker {



    /**
     * Get a feed maker for the supplied operand.
     *
     * @param index the operand to be processed
     * @return the corresponding feed maker
     */
    public FeedMaker getFeedMaker(int index) throws XPathException {
        // Only operand 0, the traced input, gets this adjunct's own feed; the label operand falls
        // back to the inherited behaviour.
        if (index == 0) {
            return this;
        } else {
            return super.getFeedMaker(index);
        }
    }

    public Feed makeItemFeed (WatchManager watchManager, Feed out, XPathContext context)
            throws XPathException {
        return new TraceFeed((SystemFunctionCall) getExpression(), out, context);
    }


    /**
     * This static counter is shared by every TraceFeed and is never reset.
     */
    public static int sequenceNr = 0;

    private static class TraceFeed extends ItemFeed {

        String label;
        /**
         * The prefix is fixed when the feed is built, with a post-increment: the first feed is
         * labelled "trace 0: " and the next one "trace 1: ".
         */
        String seq = "trace " + sequenceNr++ + ": ";
        /**
         * The stack holds the nodes whose start has been reported but whose end has not yet
         * arrived.
         */
        Stack<FleetingParentNode> stack = new Stack<FleetingParentNode>();

        public TraceFeed(SystemFunctionCall exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SystemFunctionCall fnc = (SystemFunctionCall) getExpression();
            // The label is evaluated once, when the feed opens, so it is already set before the
            // "open" message is built.
            label = fnc.getArg(1).evaluateItem(getContext()).getStringValue();
            emit("open", null);
        }

        public void processItem(Item item) throws XPathException {
            emit("item", item);
            // Each item is reported first and then forwarded unchanged.
            getResult().processItem(item);
        }

        public void close() throws XPathException {
            emit("close", null);
            getResult().close();
        }

        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("startDocument", node);
            } else {
                emit("startElement", node);
            }
            // The node is pushed here so that the matching end event, which carries no node, can
            // report the node's kind.
            stack.push(node);
            return getResult().startSelectedParentNode(node, locationId);
        }

        public void endSelectedParentNode(Location locationId) throws XPathException {
            // This pop relies on start and end events arriving properly nested; an end event with
            // no matching start would find an empty stack.
            FleetingParentNode node = stack.pop();
            if (node.getNodeKind() == Type.DOCUMENT) {
                emit("endDocument", node);
            } else {
                emit("endElement", node);
            }
            getResult().endSelectedParentNode(locationId);
        }

        private void emit(String phase, Item val) {
            // A message reads like "trace 0: mylabel: item", made from the prefix, the label and
            // the phase.
            String message = seq + label + ": " + phase;
            Controller controller = getContext().getController();
            // Messages are written only when controller tracing is off and a trace-function
            // destination is set; otherwise nothing is reported.
            if (controller.isTracing()) {

            } else {
                Logger out = controller.getTraceFunctionDestination();
                if (out != null) {
                    Trace.traceItem(val, message, out);
                }
            }

        }
    }
}

/*
 * Streamed form of xsl:iterate. open builds iterationContext and lets the instruction set its
 * parameters there. Each item then runs in a fresh minor context derived from it, and
 * nextIteration carries that run's new parameter values back into iterationContext, so items must
 * be handled strictly in arrival order. A node goes to processItem when the action is evaluated
 * directly, or gets a watch of the inversion when the action consumes it. close evaluates
 * on-completion last.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.xslt3.instruct.IterateInstr;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * The feed of xsl:iterate over a stream: the parameters take their initial values when it opens; each selected
 * item runs the action (its watches anchored at the node, where the action consumes it) and then sets the
 * parameters for the next one; when the selection closes, xsl:on-completion writes its result.
 */
public class IterateAction extends ItemFeed {

    private final WatchManager watchManager;
    private Inversion inversion;
    /**
     * Holds the parameter values between iterations; every iteration's context is a child of it.
     */
    private XPathContext iterationContext;

    public IterateAction(WatchManager watchManager, Expression exp, Feed out, XPathContext context) {
        super(exp, out, context);
        this.watchManager = watchManager;
    }

    /** The inversion of a consuming action, or null where the action is evaluated directly. */
    public void setInversion(Inversion inversion) {
        this.inversion = inversion;
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Built only at open, so processItem and close rely on open having been called first.
        iterationContext = getContext().newMinorContext();
        ((IterateInstr) getExpression()).initialize(iterationContext);
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // A non-consuming action can be evaluated with the node as an ordinary item, because it
        // does not read the node's content.
        if (inversion == null) {
            processItem(node);
        } else {
            XPathContext c = iterationContext.newMinorContext();
            c.setContextItem(node);
            // addWatch runs while the WatchManager is starting this node, so the new watch is
            // anchored here: it is offered the node and its descendants and is closed when the
            // node ends. nextIteration then sets the next parameters at once, as the node starts,
            // not when its watch closes.
            watchManager.addWatch(inversion.getWatch(watchManager, new NoOpenOrCloseFeed(getResult(), c), c));
            ((IterateInstr) getExpression()).nextIteration(c, iterationContext);
        }
        // No subtree events are wanted here; any consuming watch gets them through the
        // WatchManager.
        return null;
    }

    public void processItem(Item item) throws XPathException {
        IterateInstr iterate = (IterateInstr) getExpression();
        XPathContext c = iterationContext.newMinorContext();
        c.setContextItem(item);
        processItems(iterate.getActionExpression().iterate(c), getResult());
        // The parameters for the next item are set only after this item's action has been written.
        iterate.nextIteration(c, iterationContext);
    }

    @Override
    public void close() throws XPathException {
        if (!hasFailed()) {
            XPathContext c = iterationContext.newMinorContext();
            // on-completion is evaluated with no context item, after every selected item has been
            // processed.
            c.setContextItem(null);
            processItems(((IterateInstr) getExpression()).getOnCompletion().iterate(c), getResult());
        }
        super.close();
    }
}

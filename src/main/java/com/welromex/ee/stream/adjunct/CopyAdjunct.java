/*
 * Streams an xsl:copy instruction. The same CopyFeed is reached either through a Trigger on the
 * anchor pattern or directly through makeItemFeed. startSelectedParentNode receives the copied
 * node: it opens a document or element on the output receiver, wrapping it in a validator when
 * types are not preserved, or else copies the node whole. It then runs the body into the same
 * feed, either by a watch or at once. endSelectedParentNode closes what was opened, using the node
 * kind it recorded. processItem appends body items to that receiver. Calls must come in the order
 * open, start, items, end, because open sets the context field that startSelectedParentNode reads.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.ElementCreatorFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenOrCloseFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * CopyAdjunct implements streaming transmission for an xsl:copy instruction. It is used
 * both as a watch maker and as a feed maker.
 */
public class CopyAdjunct extends StreamingAdjunct implements FeedMaker {

    /**
     * Return a WatchMaker object representing the functionality
     * of this streaming operation
     *
     * @param forGrouping this's value is ignored
     */
    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // A new WatchMaker is returned on each call, and each makeWatch builds its own CopyFeed,
        // so no copy state is shared between triggers.
        return new WatchMaker() {

            public Trigger makeWatch(
                    final WatchManager watchManager,
                    final Feed out,
                    XPathContext context)
                    throws XPathException {
                return new Trigger(
                        AnchorPattern.getInstance(),
                        new CopyFeed(watchManager, (Copy) getExpression(), out,
                                watchManager.getPipelineConfiguration(), context));
            }
        };
    }

    /**
     * Create and return a ItemFeed to process the input sequence, generating an output
     * stream
     */
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // The caller drives this feed directly here, with no Trigger in front of it.
        return new CopyFeed(watchManager, (Copy) getExpression(), out,
                watchManager.getPipelineConfiguration(), context);
    }


    /**
     * Holds per-copy state: the kind of the node being copied, the receiver that was opened for
     * it, and, when the body consumes the stream, the body's inversion.
     */
    private static class CopyFeed extends ItemFeed {

        WatchManager watchManager;
        XPathContext context;
        /**
         * Set in startSelectedParentNode and read by endSelectedParentNode to choose between
         * endDocument, endElement or nothing.
         */
        int nodeKind;
        /**
         * Starts null and is fixed by startSelectedParentNode, or by the first processItem when no
         * node was started. It may be a validating TreeReceiver wrapped around the result's
         * receiver.
         */
        SequenceReceiver receiver;
        boolean bodyIsConsuming;
        Inversion body;
        Feed elementFeed;
        Feed documentFeed;


        public CopyFeed(WatchManager watchManager, Copy expression, Feed result, PipelineConfiguration pipe, XPathContext context)
                throws XPathException {
            super(expression, result, context);
            this.watchManager = watchManager;
            // The body's inversion is built once, in the constructor, and only when the body
            // consumes the stream; otherwise body stays null and is never read.
            bodyIsConsuming = expression.getContentExpression().getSweep() == Sweep.CONSUMING;
            if (bodyIsConsuming) {
                body = Inversion.invertExpression(expression.getContentExpression(), false);
            }
            elementFeed = new ElementCreatorFeed(getExpression(), result, context);
            documentFeed = new DocumentInstrAdjunct.DocumentInstrFeed(getExpression(), result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            // The constructor does not store its context argument in this field. It stays null
            // until open runs, and startSelectedParentNode uses it to reach the Controller.
            this.context = getContext();
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            Copy expression = (Copy)getExpression();
            // Kept so that the matching end event can be chosen later, when only the location is
            // supplied.
            nodeKind = node.getNodeKind();
            switch (nodeKind) {
            case Type.DOCUMENT: {
                receiver = getResult().getReceiver();
                final int properties = 0;
                // When types are not preserved, the document is routed through the configuration's
                // document validator. That validator uses the node's base URI and the
                // instruction's validation options, with whitespace stripping turned off.
                if (!expression.isPreservingTypes()) {
                    Controller controller = context.getController();
                    Configuration config = controller.getConfiguration();
                    ParseOptions options = new ParseOptions(expression.getValidationOptions());
                    options.setStripSpace(Whitespace.NONE);
                    receiver = new TreeReceiver(config.getDocumentValidator(receiver, node.getBaseURI(), options));
                }
                receiver.startDocument(properties);
                break;
            }
            case Type.ELEMENT: {
                NodeName elemName = NameOfNode.makeName(node);
                SchemaType typeCode;
                // With PRESERVE validation the new element is annotated as AnyType; with any other
                // action it is annotated as Untyped.
                if (expression.getValidationAction() == Validation.PRESERVE) {
                    typeCode = AnyType.getInstance();
                } else {
                    typeCode = Untyped.getInstance();
                }
                int properties = 0;
                if (!expression.isInheritNamespacesToChildren()) {
                    // namespaces are not inherited by the children
                    properties = 128;
                }
                receiver = getResult().getReceiver();
                if (!expression.isPreservingTypes()) {
                    Controller controller = context.getController();
                    assert controller != null;
                    ParseOptions options = new ParseOptions(expression.getValidationOptions());
                    // The validator is told the copied element's name, so it checks the element as
                    // the top of the validated tree.
                    options.setTopLevelElement(elemName.getStructuredQName());
                    try {
                        receiver = context.getConfiguration().getElementValidator(
                                receiver, options, expression.getLocation());
                    } catch (ValidationException e) {
                        // The error goes to dynamicError and the method returns at once, so
                        // neither a start tag nor any body is produced for this node.
                        dynamicError(e);
                        return null;
                    }
                    receiver = new TreeReceiver(receiver);
                }
                // A base URI is given only when the receiver has no system ID yet, so one set
                // earlier is kept.
                if (receiver.getSystemId() == null) {
                    receiver.setSystemId(expression.getNewBaseURI(context, node));
                }
                receiver.startElement(elemName, typeCode, expression.getLocation(), properties);
                // Namespace nodes must follow the start tag and come before any body content,
                // which is added below.
                expression.outputNamespaceNodes(context, receiver, elemName, node);
                break;
            }
            default:
                try {
                    // Any other kind of node is copied directly
                    // Tail calls are drained fully, so the copy is complete before the body is
                    // handled.
                    TailCall tc = expression.processLeavingTail(context, node);
                    // Each returned TailCall is run until none is left, so a copied non-container
                    // node is complete before the body is handled.
                    while (tc != null) {
                        tc = tc.processLeavingTail();
                    }
                } catch (XPathException err) {
                    // The instruction's location is attached when the error lacks one, and the
                    // error is then rethrown.
                    err.maybeSetLocation(expression.getLocation());
                    throw err;
                }
                break;
            }

            // A consuming body writes back into this feed through a wrapper that suppresses open
            // and close, so the element or document stays open. A motionless body is evaluated at
            // once, into this feed too.
            if (bodyIsConsuming) {
                // The body's events come back through processItem of this feed while the element
                // or document stays open. The watch is registered with the watch manager so that
                // it receives the later stream events.
                Watch bodyWatch = body.getWatch(watchManager, new NoOpenOrCloseFeed(this, getContext()), getContext());
                watchManager.addWatch(bodyWatch);
            } else {
                SequenceIterator iter = expression.getContentExpression().iterate(getContext());
                // A body that does not consume is iterated at once, and each item is appended to
                // the receiver by processItem.
                processItems(iter, this);
            }

            return null;

        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            // For kinds other than document and element, nothing was opened, so nothing needs
            // closing.
            switch (nodeKind) {
            case Type.DOCUMENT: {
                receiver.endDocument();
                break;
            }
            case Type.ELEMENT: {
                receiver.endElement();
                break;
            }
            default: {
                break;
            }
            }
        }

        /**
         * Process a single item.
         *
         * @param item The item to be processed
         * @throws net.sf.saxon.trans.XPathException
         *          if a failure occurs
         */
        @Override
        public void processItem(Item item) throws XPathException {
            // After a failure has been recorded, further items are dropped silently.
            if (hasFailed()) return;
            if (receiver == null) {
                // This happens when items arrive before any parent node was started; they then go
                // to the result's own receiver.
                receiver = getResult().getReceiver();
            }
            try {
                receiver.append(item);
            } catch (XPathException e) {
                // A failed append is recorded through dynamicError rather than thrown, so later
                // items are skipped by the check above.
                dynamicError(e);
            }
        }

        @Override
        public SequenceReceiver getReceiver() {
            // May return null if neither startSelectedParentNode nor processItem has run yet.
            return receiver;
        }
    }
}

/*
 * Streams a copy-of operation: each selected node is either passed straight to the downstream
 * receiver or built into a new tiny tree, with namespaces optionally filtered, schema validation
 * optionally applied and accumulator values optionally carried onto the copy. getWatch pairs a
 * feed with a selection pattern in a Trigger. For a streamed node, makePendingItem creates a
 * PendingCopyAction; its getGatherer supplies the receiver chain for the node's events, and
 * deliver later returns the built copy. Grounded items take the processGroundedItem path instead.
 * Errors set the failed state and swap the output proxy for a Sink, and deliver and close then
 * rethrow them.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.StreamingSequenceWriter;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.validate.CatchingReceiver;
import com.welromex.trans.AccumulatorManagerPE;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xslt3.instruct.IAccumulatorData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.Statistics;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.z.IntHashMap;

public class CopyOfFeed extends AbsorptionFeed {

    private WatchManager watchManager;
    /**
     * When false, both the grounded path and the streamed path drop the source's namespace
     * bindings from the copy.
     */
    private boolean copyNamespaces = true;
    private boolean copyAccumulators = true;
    /**
     * PRESERVE together with a null type means no validation; any other combination makes both
     * processGroundedItem and getGatherer validate.
     */
    private int validation = Validation.PRESERVE;
    private SchemaType type = null;
    /**
     * Set only by the validation error listener, so close and deliver can rethrow the first real
     * validation error instead of a generic message.
     */
    private XPathException validationError;
    /**
     * Starts as a streaming writer into the result feed; dynamicError replaces it with a Sink, so
     * output written through getReceiver afterwards is discarded.
     */
    private SequenceReceiver proxy;

    /**
     * Construct a watch for applying a copy-of operation to selected nodes in the event stream
     *
     * @param selection    the Pattern used to select nodes for which the action will execute
     * @param wm           the WatchManager that will control execution of the watch
     * @param context      the XPathContext in effect at this point
     * @param result       the outer Feed to which results are written
     */

    public static Trigger getWatch(Feed result, Pattern selection, WatchManager wm, XPathContext context) {
        // The trigger takes the watch manager's pipeline configuration, while the feed's own
        // writer is built from the feed's configuration.
        CopyOfFeed action = new CopyOfFeed(wm, result, context);
        Trigger watch = new Trigger(selection, action);
        watch.setPipelineConfiguration(wm.getPipelineConfiguration());
        return watch;
    }

    /**
     * Construct a feed for the copy-of operation
     *  @param watchManager  the controlling WatchManager
     * @param result       the next feed in the pipeline, to which the results of the copy-of
     *                       will be written
     * @param context      the XPathContext in effect at this point
     */

    public CopyOfFeed(WatchManager watchManager, Feed result, XPathContext context) {
        super(result, context);
        this.watchManager = watchManager;
        proxy = new StreamingSequenceWriter(getPipelineConfiguration(), result);
    }

    @Override
    public void close() throws XPathException {
        // A failure recorded earlier, for instance by the validation error listener, is reported
        // again here; a stored validation error is preferred over the generic message.
        if (hasFailed()) {
            if (validationError != null) {
                dynamicError(validationError);
            } else {
                dynamicError(new XPathException("Streamed copy-of has failed. A validation error, perhaps?)"));
            }
        }
        // Reached only when there was no failure, or when dynamicError returned instead of
        // throwing.
        super.close();
    }

    public void setCopyNamespaces(boolean copy) {
        copyNamespaces = copy;
    }

    public void setCopyAccumulators(boolean copy) {
        copyAccumulators = copy;
    }

    /**
     * validation is one of the Validation constants; a non-null type requests validation even when
     * validation is PRESERVE.
     */
    public void setValidationOptions(int validation, SchemaType type) {
        this.validation = validation;
        this.type = type;
    }

    public SequenceReceiver getReceiver() {
        return proxy;
    }

    /**
     * Make a PendingItem representing the processing of an item, to be held in the ValuesReadyToBeOutput
     * list until it can be written on.
     *
     * @param sequenceNr the sequence number of the item within the overall sequence (used for sorting)
     * @param node       the node to be processed
     * @return a newly constructed PendingItem
     */
    @Override
    protected AbsorptionFeed.PendingItem makePendingItem(int sequenceNr, FleetingParentNode node) {
        return new PendingCopyAction(sequenceNr, node);
    }

    /**
     * Copies an item that is already grounded. An attribute becomes a parentless Orphan with the
     * same kind, name, string value and annotation, and is re-annotated when validation is
     * requested. An element or document is recopied when namespaces must be dropped, then
     * validated into a new tree when requested. Any other item, or an element or document with
     * namespaces kept and no validation, is returned as it is.
     */
    protected Sequence processGroundedItem(Item item) throws XPathException {
        Location loc = ExplicitLocation.UNKNOWN_LOCATION;
        if (item instanceof NodeInfo) {
            int kind = ((NodeInfo) item).getNodeKind();
            if (kind == Type.ATTRIBUTE) {
                NodeInfo node = (NodeInfo) item;
                Configuration config = getContext().getConfiguration();
                Orphan orphan = new Orphan(config);
                orphan.setNodeKind((short) node.getNodeKind());
                orphan.setNodeName(NameOfNode.makeName(node));
                orphan.setStringValue(item.getStringValue());
                orphan.setTypeAnnotation(node.getSchemaType());
                if (validation != Validation.PRESERVE || type != null) {
                    // An attribute can only carry a simple type, so a complex type is rejected
                    // with XTTE1535 before any validation is tried.
                    if (type != null && !type.isSimpleType()) {
                        throw new XPathException("When copying an attribute with schema validation, the requested type must not be a complex type",
                                "XTTE1535", getExpression().getLocation());
                    }
                    // The cast to SimpleType holds because the check above leaves type either null
                    // or simple.
                    SchemaType annotation = CopyOf.validateAttribute(
                            node, (SimpleType) type, validation, getContext());
                    orphan.setTypeAnnotation(annotation);
                }
                return orphan;
            } else if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
                if (!copyNamespaces) {
                    // we have to process the item to create an output copy in which namespace bindings
                    // have been filtered out; that copy is then validated as requested
                    SequenceOutputter writer = new SequenceOutputter(getPipelineConfiguration());
                    ((NodeInfo) item).copy(writer, 0, loc);
                    // The filtered copy replaces item, so the validation step below reads the copy
                    // and not the original node.
                    item = writer.getFirstItem();
                }
                if (validation != Validation.PRESERVE || type != null) {
                    NodeInfo node = (NodeInfo) item;
                    ParseOptions validationOptions = new ParseOptions();
                    validationOptions.setSchemaValidationMode(validation);
                    validationOptions.setTopLevelType(type);
                    Configuration config = getPipelineConfiguration().getConfiguration();
                    SequenceOutputter writer = new SequenceOutputter(getPipelineConfiguration());
                    Receiver copier;
                    // A document goes through a document validator that uses the node's base URI;
                    // an element goes through an element validator whose top-level element is set
                    // to the node's own name.
                    if (kind == Type.DOCUMENT) {
                        copier = config.getDocumentValidator(
                                writer, node.getBaseURI(), validationOptions);
                    } else {
                        validationOptions.setTopLevelElement(NameOfNode.makeName(node).getStructuredQName());
                        copier = config.getElementValidator(
                                writer, validationOptions, loc);
                    }
                    node.copy(copier, 2, loc);
                    // The validated copy is the first item that the outputter collected.
                    return writer.getFirstItem();
                }
            }
        }
        // in other cases, leave the item unchanged
        return item;
    }

    public void dynamicError(XPathException error) throws XPathException {
        // The proxy is swapped only after super.dynamicError returns, so when the error is
        // rethrown the proxy is left as it was.
        super.dynamicError(error);
        // in case of errors, fail silently: don't attempt to write any more results
        proxy = new Sink(getPipelineConfiguration());
    }

    /**
     * Holds the copy of one selected streamed node: either a TinyBuilder that builds a separate
     * tree, or a pass-through to the downstream receiver.
     */
    private class PendingCopyAction extends AbsorptionFeed.PendingItem {
        private TinyBuilder builder;
        private Receiver destination;
        private FleetingParentNode rootOfCopy;

        public PendingCopyAction(int sequence, FleetingParentNode node) {
            super(sequence);
            rootOfCopy = node;
            PipelineConfiguration pipe = getPipelineConfiguration();
            // The pass-through is used only when no earlier values are queued and the result feed
            // takes events directly, so writing straight through cannot get ahead of values still
            // waiting to be output.
            if (valuesReadyToBeOutput.isEmpty() &&
                    (getResult() instanceof DecomposingFeed || getResult() instanceof ComplexNodeEventFeed)) {
                // an optimization for cases like copy-of(//*)
                Receiver r = getResult().getReceiver();
                // open and close are suppressed, so copying a single node never opens or closes
                // the shared downstream receiver.
                destination = new ProxyReceiver(r) {
                    @Override
                    public void open() throws XPathException {
                        // no-op
                    }

                    @Override
                    public void close() throws XPathException {
                        // no-op
                    }
                };
            } else {
                builder = new TinyBuilder(pipe);
                builder.setStatistics(Statistics.TEMPORARY_TREE_STATISTICS);
                destination = builder;
                // Accumulator values are copied only in the builder branch, because the recorded
                // values must be attached to the nodes of a built tree.
                if (copyAccumulators) {
                    destination = new AccumulatorCopier(watchManager, builder, builder);
                }
            }
        }

        /**
         * Get a Receiver to which the nodes being gathered should be sent
         */

        public Receiver getGatherer() throws XPathException {
            // Builds the chain the node's events flow through: an optional CatchingReceiver and
            // validator, then the namespace filter if namespaces are not copied, then destination.
            // It returns null when an element validator cannot be created.
            Receiver copier = destination;
            if (!copyNamespaces) {
                // The proxy added next drops every incoming namespace event, and the reducer
                // behind it adds back only the bindings that the element and attribute names need.
                copier = new NamespaceReducer(copier);
                copier = new ProxyReceiver(copier) {
                    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
                        // no-op
                    }
                };
            }
            if (validation != Validation.PRESERVE || type != null) {
                ParseOptions validationOptions = new ParseOptions();
                validationOptions.setSchemaValidationMode(validation);
                validationOptions.setTopLevelType(type);
                Configuration config = getPipelineConfiguration().getConfiguration();
                if (rootOfCopy.getNodeKind() == Type.DOCUMENT) {
                    copier = config.getDocumentValidator(
                            copier, rootOfCopy.getBaseURI(), validationOptions);
                } else {
                    // The element validator requires a SequenceReceiver, so a plain Receiver is
                    // wrapped in a TreeReceiver first.
                    if (!(copier instanceof SequenceReceiver)) {
                        copier = new TreeReceiver(copier);
                    }
                    validationOptions.setTopLevelElement(NameOfNode.makeName(rootOfCopy).getStructuredQName());
                    try {
                        copier = config.getElementValidator(
                                (SequenceReceiver) copier, validationOptions, ExplicitLocation.UNKNOWN_LOCATION);
                    } catch (XPathException e) {
                        // A failure to build the validator is reported through dynamicError, and
                        // null is returned instead of a receiver.
                        dynamicError(e);
                        return null;
                    }
                }
                // A copied pipeline configuration carries its own error listener, so validation
                // errors are captured for this copy without changing the shared configuration.
                PipelineConfiguration newPipe = new PipelineConfiguration( getPipelineConfiguration() );
                newPipe.setErrorListener(new UnfailingErrorListener() {
                    // Counts errors and fatal errors together; only the first is recorded and
                    // reported, and warnings are ignored.
                    private int errorCount = 0;
                    public void warning(TransformerException exception)  {
                    }
                    public void error(TransformerException exception)  {
                        if (errorCount++ == 0) {
                            try {
                                XPathException xe = XPathException.makeXPathException(exception);
                                // The error is stored before dynamicError runs, so deliver and
                                // close can rethrow it even if dynamicError throws; that exception
                                // is swallowed because these listener methods cannot throw.
                                validationError = xe;
                                dynamicError(xe);
                            } catch (XPathException e) {
                                // no-op
                            }
                        }
                    }
                    public void fatalError(TransformerException exception)  {
                        if (errorCount++ == 0) {
                            try {
                                XPathException xe = XPathException.makeXPathException(exception);
                                validationError = xe;
                                dynamicError(xe);
                            } catch (XPathException e) {
                                // no-op
                            }
                        }
                    }
                });
                copier.setPipelineConfiguration(newPipe);
                copier = new CatchingReceiver(copier, newPipe.getErrorListener());
            }
            return copier;
        }

        /**
         * Deliver the results of the PendingItem to the next feed in the pipeline
         *
         */

        public Sequence deliver() throws XPathException {
            // The failed state belongs to the whole feed, so after any failure every later deliver
            // throws, preferring the stored validation error.
            if (hasFailed()) {
                if (validationError != null) {
                    throw validationError;
                } else {
                    throw new XPathException("Streamed copy-of has failed. Perhaps a validation error?");
                }
            }
            // In pass-through mode the events have already gone downstream, so the empty sequence
            // is returned instead of a copy.
            if (builder != null) {
                return builder.getCurrentRoot();
            } else {
                return EmptySequence.getInstance();
            }
        }

        public void rollback() {
            // no ability to undo the copy process
        }

    }

    /**
     * ProxyReceiver that copies the accumulator values of each element to the copy.
     */

    public static class AccumulatorCopier extends ProxyReceiver {

        private WatchManager watchManager;
        private TinyBuilder builder;

        /**
         * Holds one CopiedAccumulatorData per accumulator that the watch manager watched when this
         * copier was built.
         */
        private Map<Accumulator, CopiedAccumulatorData> dataMap = new HashMap<Accumulator, CopiedAccumulatorData>();
        /** The pre-descent values of the open elements, read as each starts: the watches drop them as it ends. */
        private final Deque<Map<Accumulator, Sequence>> preDescentValues = new ArrayDeque<Map<Accumulator, Sequence>>();

        public AccumulatorCopier(WatchManager watchManager, Receiver next, TinyBuilder builder) {
            super(next);
            this.builder = builder;
            this.watchManager = watchManager;
            Map<Accumulator, AccumulatorWatch> accumulators = watchManager.getAccumulatorWatchMap();
            if (accumulators != null) {
                for (AccumulatorWatch watch : accumulators.values()) {
                    dataMap.put(watch.getAccumulator(), new CopiedAccumulatorData(watch.getAccumulator()));
                }
            }
        }

        @Override
        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
                throws XPathException {
            // The event is forwarded first, then each watch's pre-descent value is captured and
            // pushed so it is still available at the matching endElement.
            super.startElement(elemName, typeCode, location, properties);
            Map<Accumulator, Sequence> values = new HashMap<Accumulator, Sequence>();
            Map<Accumulator, AccumulatorWatch> accumulators = watchManager.getAccumulatorWatchMap();
            if (accumulators != null) {
                for (AccumulatorWatch watch : accumulators.values()) {
                    values.put(watch.getAccumulator(), watch.getPreDescentValue());
                }
            }
            preDescentValues.push(values);
        }

        @Override
        public void endElement() throws XPathException {
            // endElement is forwarded first so the builder completes the element, and
            // getLastCompletedElement then returns the copy of the element just ended.
            super.endElement();
            TinyNodeImpl newNode = builder.getLastCompletedElement();
            // Start and end events nest, so popping pairs this end with the map pushed by its own
            // startElement.
            Map<Accumulator, Sequence> preDescent = preDescentValues.pop();
            Map<Accumulator, AccumulatorWatch> accumulators = watchManager.getAccumulatorWatchMap();
            if (accumulators != null) {
                for (AccumulatorWatch watch : accumulators.values()) {
                    Accumulator acc = watch.getAccumulator();
                    CopiedAccumulatorData data = dataMap.get(acc);
                    // Stores the pre-descent value read at the element's start and the value the
                    // watch holds now against the new node's number.
                    data.addValues(newNode, preDescent.get(acc), watch.getPostDescentValue());
                }
            }
        }

        /**
         * Registers each accumulator's data against the built tree, so accumulator lookups on the
         * copied nodes return the streamed values, then closes the builder.
         */
        public void close() throws XPathException {
            AccumulatorManagerPE manager = (AccumulatorManagerPE)(
                    watchManager.getPipelineConfiguration().getController().getAccumulatorManager());
            TreeInfo tree = builder.getTree();
            // Each accumulator's data is registered against the finished tree before the builder
            // is closed.
            for (CopiedAccumulatorData data : dataMap.values()) {
                manager.addAccumulatorData(tree, data.getAccumulator(), data);
            }
            super.close();
        }


    }

    /**
     * Stores one accumulator's values for copied nodes in two maps keyed by tiny-tree node number,
     * and getValue chooses the pre-descent or post-descent map. Only elements are recorded,
     * because addValues is called only from endElement.
     */
    private static class CopiedAccumulatorData implements IAccumulatorData {

        private Accumulator accumulator;
        private IntHashMap<Sequence> preDescentValues = new IntHashMap<Sequence>();
        private IntHashMap<Sequence> postDescentValues = new IntHashMap<Sequence>();

        public CopiedAccumulatorData(Accumulator acc) {
            accumulator = acc;
        }

        public void addValues(TinyNodeImpl node, Sequence preDescent, Sequence postDescent) {
            // A second call for the same node number overwrites both values.
            preDescentValues.put(node.getNodeNumber(), preDescent);
            postDescentValues.put(node.getNodeNumber(), postDescent);
        }

        public Accumulator getAccumulator() {
            return accumulator;
        }

        public Sequence getValue(NodeInfo node, boolean postDescent) {
            // node must be a tiny-tree node from the tree this data was registered against,
            // because node numbers are unique only within one tree.
            int nodeNr = ((TinyNodeImpl)node).getNodeNumber();
            return postDescent ?
                    postDescentValues.get(nodeNr) :
                    preDescentValues.get(nodeNr);
        }
    }
}

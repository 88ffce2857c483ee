/*
 * Receiver that the parser drives, turning its events into fleeting nodes and watch notifications.
 * A start tag is buffered field by field until startContent, so the element is complete, with
 * attributes and namespaces, before any pattern is tested against it. Each open document or
 * element has a Frame on a stack, recording which watches selected it and which were anchored at
 * it. The receivers list holds the Receivers handed back by watches, and every event is copied to
 * all of them. Adjacent text is merged and flushed as one text node before the next non-text
 * event.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingDocumentNode;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.xslt3.instruct.Accumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * The engine of streaming: it receives the events of the streamed document as the parser delivers
 * them, keeps the stack of open fleeting nodes, asks each watch whether a node matches its pattern,
 * and notifies the watches that it matches. A watch added while a node starts is anchored at that
 * node: it is offered that node and its descendants, and is closed when the node ends. A watch that
 * returns a Receiver for a node is sent the events of the node's subtree.
 */
public class WatchManager implements Receiver {

    private final PipelineConfiguration pipe;
    /**
     * Passed to every pattern match, so it must be set before the first event arrives.
     */
    private XPathContext context;
    private StartTagBuffer startTagBuffer;
    /**
     * Given to the FleetingDocumentNode made at startDocument, so it must be set before then.
     */
    private Map<Accumulator, AccumulatorWatch> accumulatorWatchMap;
    /**
     * One token for the whole pass, handed to every watch as it opens.
     */
    private final Terminator terminator = new Terminator();

    /**
     * All live watches, in the order added; nodes are offered to them in this order.
     */
    private final List<Watch> watches = new ArrayList<Watch>();
    private final List<Frame> stack = new ArrayList<Frame>();
    /** The receivers of every open frame, outermost first: each is sent every event. */
    private final List<Receiver> receivers = new ArrayList<Receiver>();

    // the start tag being received
    private NodeName elementName;
    private SchemaType elementType;
    private Location elementLocation;
    /**
     * Non-null only between startElement and startContent; namespace and attribute rely on an
     * element being pending.
     */
    private FleetingParentNode pendingElement;
    private final List<NamespaceBinding> pendingNamespaces = new ArrayList<NamespaceBinding>();
    private final List<NodeName> attributeNames = new ArrayList<NodeName>();
    /**
     * Parallel to attributeNames: index i of one goes with index i of the other.
     */
    private final List<CharSequence> attributeValues = new ArrayList<CharSequence>();
    /**
     * Adjacent character events are merged here so that each text node is offered once, as one
     * leaf.
     */
    private final StringBuilder text = new StringBuilder();

    /**
     * An open document or element node, with the watches that selected it, and the watches that
     * selected it or were anchored at it in the order they did so (with which of the two each did).
     */
    private static class Frame {
        final FleetingParentNode node;
        /**
         * Watches whose pattern matched this node, which get endSelectedParentNode when it ends.
         */
        final List<Watch> selected = new ArrayList<Watch>();
        final List<Watch> events = new ArrayList<Watch>();
        /**
         * Parallel to events: true for a watch anchored here (to be closed), false for one that
         * selected the node (to be told it ends).
         */
        final List<Boolean> anchored = new ArrayList<Boolean>();
        /**
         * How many entries this frame pushed onto receivers; that many are popped from the end
         * when the node ends.
         */
        int receiverCount;

        Frame(FleetingParentNode node) {
            this.node = node;
        }
    }

    public WatchManager(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    public XPathContext getXPathContext() {
        return context;
    }

    public void setStartTagBuffer(StartTagBuffer startTagBuffer) {
        this.startTagBuffer = startTagBuffer;
    }

    public void setAccumulatorWatchMap(Map<Accumulator, AccumulatorWatch> map) {
        accumulatorWatchMap = map;
    }

    public Map<Accumulator, AccumulatorWatch> getAccumulatorWatchMap() {
        return accumulatorWatchMap;
    }

    /**
     * Add a watch. It is anchored at the node now starting (if any) and opened at once.
     */
    public void addWatch(Watch watch) throws XPathException {
        // While startNode is matching a node, its frame is already pushed, so a watch added from a
        // callback is anchored at that node.
        watch.setAnchorNode(stack.isEmpty() ? null : stack.get(stack.size() - 1).node);
        // A watch added before the document starts is recorded in no frame; the sweep at the end
        // of the document closes it.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).events.add(watch);
            stack.get(stack.size() - 1).anchored.add(true);
        }
        watches.add(watch);
        // The watch is opened before it can be notified of anything, including the node now
        // starting.
        watch.open(terminator);
    }

    private boolean matches(Watch watch, FleetingNode node) throws XPathException {
        // The watch's anchor is passed with the node, so the pattern is tested relative to where
        // the watch was added.
        return watch.getSelection().matchesBeneathAnchor(node, watch.getAnchorNode(), context);
    }

    public void open() {
    }

    public void startDocument(int properties) throws XPathException {
        FleetingDocumentNode doc = new FleetingDocumentNode(accumulatorWatchMap);
        // Matching runs before the receivers are told, so a Receiver returned for the document
        // itself is already in the list and gets its own startDocument.
        startNode(doc, ExplicitLocation.UNKNOWN_LOCATION);
        for (Receiver r : receivers) {
            r.startDocument(properties);
        }
    }

    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Pending text belongs to the enclosing node and must be offered as a leaf while that node
        // is still on top of the stack.
        flushText();
        elementName = elemName;
        elementType = typeCode;
        elementLocation = location;
        // The parent is the innermost open node; the new element's frame is pushed only at
        // startContent.
        pendingElement = new FleetingParentNode(Type.ELEMENT, elemName, top());
        pendingElement.setTypeAnnotation(typeCode);
        pendingNamespaces.clear();
        attributeNames.clear();
        attributeValues.clear();
    }

    public void namespace(NamespaceBinding namespaceBinding, int properties) {
        pendingElement.addNamespace(namespaceBinding);
        pendingNamespaces.add(namespaceBinding);
    }

    public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, Location location, int properties) {
        pendingElement.addAttribute(attName, typeCode, value, properties);
        attributeNames.add(attName);
        attributeValues.add(value);
    }

    /** The start tag is complete: the element is matched, then its start tag goes to the receivers. */
    public void startContent() throws XPathException {
        FleetingParentNode element = pendingElement;
        pendingElement = null;
        // As with the document, matching comes first, so a Receiver returned for this element also
        // gets its start tag.
        startNode(element, elementLocation);
        for (Receiver r : receivers) {
            r.startElement(elementName, elementType, elementLocation, 0);
            for (NamespaceBinding ns : pendingNamespaces) {
                r.namespace(ns, 0);
            }
            for (int i = 0; i < attributeNames.size(); i++) {
                // Attributes are forwarded without a type annotation and with properties 0,
                // whatever was received.
                r.attribute(attributeNames.get(i), null, attributeValues.get(i), elementLocation, 0);
            }
            r.startContent();
        }
    }

    private FleetingParentNode top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).node;
    }

    private void startNode(FleetingParentNode node, Location location) throws XPathException {
        Frame frame = new Frame(node);
        stack.add(frame);
        // watches added while the node is matched are anchored at it, and are offered it too
        for (int i = 0; i < watches.size(); i++) {
            Watch w = watches.get(i);
            if (matches(w, node)) {
                frame.selected.add(w);
                frame.events.add(w);
                frame.anchored.add(false);
                Receiver r = w.startSelectedParentNode(node, location);
                if (r != null) {
                    receivers.add(r);
                    // Counted so endNode removes exactly the Receivers this node added, which are
                    // the last ones in the list.
                    frame.receiverCount++;
                }
            }
        }
    }

    public void endElement() throws XPathException {
        flushText();
        endNode(false);
    }

    public void endDocument() throws XPathException {
        flushText();
        endNode(true);
    }

    /**
     * A node ends: the accumulator watches apply their post-descent rules first, so that the values
     * are final for everything that follows; then the receivers get the end event; then the other
     * watches that selected the node are told, and the watches anchored at it are closed, the last
     * first: a watch added while the node started is nested in the one that added it, and hands its
     * results on before that one is told. At the end of the document, the watches anchored nowhere
     * are closed.
     */
    private void endNode(boolean document) throws XPathException {
        // The frame is popped first, so at the end of the document the stack is empty for the
        // final sweep.
        Frame frame = stack.remove(stack.size() - 1);
        for (Watch w : frame.selected) {
            if (w instanceof AccumulatorWatch) {
                w.endSelectedParentNode(elementLocation);
            }
        }
        // Receivers added for this node are still in the list here, so each gets the end event of
        // its own node.
        for (Receiver r : receivers) {
            if (document) {
                r.endDocument();
            } else {
                r.endElement();
            }
        }
        for (int i = 0; i < frame.receiverCount; i++) {
            receivers.remove(receivers.size() - 1);
        }
        // Reverse order undoes the start. Example: a trigger selects an element and, from its
        // callback, adds watch W, which also matches the element. events is then [trigger false, W
        // true, W false]. At the end, W is told its node ends, then W is closed, and only then is
        // the trigger told.
        for (int i = frame.events.size() - 1; i >= 0; i--) {
            Watch w = frame.events.get(i);
            if (frame.anchored.get(i)) {
                // remove returns false when the watch is already gone, so a watch is closed only
                // once.
                if (watches.remove(w)) {
                    w.close();
                }
            } else if (!(w instanceof AccumulatorWatch)) {
                w.endSelectedParentNode(elementLocation);
            }
        }
        // The condition holds only once the document's frame has gone; watches anchored nowhere
        // are then closed, the last added first.
        for (int i = watches.size() - 1; i >= 0 && stack.isEmpty(); i--) {
            Watch w = watches.get(i);
            if (w.getAnchorNode() == null) {
                watches.remove(i);
                w.close();
            }
        }
    }

    /**
     * Only buffered; receivers and watches see the text at the next flushText.
     */
    public void characters(CharSequence chars, Location location, int properties) {
        text.append(chars);
    }

    private void flushText() throws XPathException {
        // Nothing is sent when no text arrived, so no empty text nodes are made.
        if (text.length() > 0) {
            String value = text.toString();
            text.setLength(0);
            for (Receiver r : receivers) {
                r.characters(value, ExplicitLocation.UNKNOWN_LOCATION, 0);
            }
            // Receivers get the text before watches are offered the text node, the same order as
            // for comments and processing instructions.
            leaf(new FleetingNode(Type.TEXT, null, value, top()));
        }
    }

    public void processingInstruction(String name, CharSequence data, Location location, int properties)
            throws XPathException {
        flushText();
        for (Receiver r : receivers) {
            r.processingInstruction(name, data, location, properties);
        }
        leaf(new FleetingNode(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(name), data.toString(), top()));
    }

    public void comment(CharSequence content, Location location, int properties) throws XPathException {
        flushText();
        for (Receiver r : receivers) {
            r.comment(content, location, properties);
        }
        leaf(new FleetingNode(Type.COMMENT, null, content.toString(), top()));
    }

    /**
     * Leaves get no frame and no Receivers; each watch whose pattern matches gets processItem with
     * the node.
     */
    private void leaf(FleetingNode node) throws XPathException {
        for (int i = 0; i < watches.size(); i++) {
            Watch w = watches.get(i);
            if (matches(w, node)) {
                w.processItem(node);
            }
        }
    }

    public void close() {
    }
}

/*
 * Produces snapshot copies of streamed nodes. For each node it builds a small tree holding copies
 * of the node's ancestors with their attributes, followed by the node's own subtree events.
 * makePendingItem records the ancestor chain at the node's start. The gatherer opens those
 * ancestors when it is opened, receives the subtree, and closes them again in reverse order.
 * deliver walks down one child per ancestor to reach the node's copy, and AbsorptionFeed hands the
 * copies on in order.
 */
package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.functions.xslt3.SnapshotFn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;

/**
 * snapshot() over a stream: each streamed node is copied, as it passes, inside a copy of its ancestors (their names
 * and attributes, no other children), and the copy of the node is handed on. Grounded items take the function's own
 * way.
 */
public class SnapshotFeed extends AbsorptionFeed {

    /**
     * The watch manager is not used.
     */
    public SnapshotFeed(WatchManager watchManager, Feed result, XPathContext context) {
        super(result, context);
    }

    @Override
    protected PendingItem makePendingItem(int sequenceNr, final FleetingParentNode node) {
        // The list is built root first by inserting at the front. For example, for an element
        // under body under a document node, the list is document, body.
        final List<NodeInfo> ancestors = new ArrayList<NodeInfo>();
        for (NodeInfo a = node.getParent(); a != null; a = a.getParent()) {
            ancestors.add(0, a);
        }
        // Each node gets its own builder, so the copies of different nodes never share a tree.
        final TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        return new PendingItem(sequenceNr) {
            public Receiver getGatherer() {
                // A new proxy is made on each call; AbsorptionFeed asks only once per node and
                // keeps the result.
                return new ProxyReceiver(builder) {
                    @Override
                    public void open() throws XPathException {
                        super.open();
                        for (NodeInfo a : ancestors) {
                            // A document ancestor becomes a document start, and any other ancestor
                            // is written as an element.
                            if (a.getNodeKind() == Type.DOCUMENT) {
                                startDocument(0);
                            } else {
                                startElement(NameOfNode.makeName(a), a.getSchemaType(), ExplicitLocation.UNKNOWN_LOCATION, 0);
                                AxisIterator atts = a.iterateAxis(AxisInfo.ATTRIBUTE);
                                for (NodeInfo att; (att = atts.next()) != null; ) {
                                    // Each ancestor's attributes are copied so that the snapshot
                                    // keeps them; the ancestors' other children are not copied.
                                    att.copy(this, 4, ExplicitLocation.UNKNOWN_LOCATION);
                                }
                                // startContent comes after the attributes, which must all precede
                                // it.
                                startContent();
                            }
                        }
                    }

                    @Override
                    public void close() throws XPathException {
                        // Closes the innermost ancestor first, the reverse of the order used in
                        // open.
                        for (int i = ancestors.size() - 1; i >= 0; i--) {
                            if (ancestors.get(i).getNodeKind() == Type.DOCUMENT) {
                                endDocument();
                            } else {
                                endElement();
                            }
                        }
                        super.close();
                    }
                };
            }

            /** The copy of the node: each copied ancestor holds one child, the copy of the next. */
            public Sequence deliver() {
                // The root of the built tree is the copy of the outermost ancestor; with no
                // ancestors, the root is itself the node's copy.
                NodeInfo copy = builder.getCurrentRoot();
                for (int i = 0; i < ancestors.size(); i++) {
                    // Each copied ancestor has exactly one child, so taking the first child once
                    // per ancestor descends to the node's copy. For example, two ancestors mean
                    // two steps down.
                    copy = copy.iterateAxis(AxisInfo.CHILD).next();
                }
                return new SequenceExtent(Collections.singletonList(copy));
            }

            public void rollback() {
            }
        };
    }

    @Override
    protected Sequence processGroundedItem(Item item) throws XPathException {
        // Grounded items and childless nodes go through the ordinary snapshot function, one at a
        // time, each as a one-item argument.
        return new SnapshotFn().call(getContext(), new Sequence[]{new SequenceExtent(Collections.singletonList(item))});
    }
}

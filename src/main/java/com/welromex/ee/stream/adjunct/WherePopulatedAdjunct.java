package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * Streaming adjunct for an operator that operates in two phases: first it looks ahead
 * in a streamable subtree to determine whether the subtree is empty, then it outputs
 * the subtree (if non-empty). It is used for the xsl:where-populated instruction.
 */
public class WherePopulatedAdjunct extends TransmissionAdjunct {

    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        // Each call creates a new feed, so held start-tag state is never shared between
        // evaluations.
        return new WherePopulatedFeed(out, context);
    }

    private static class WherePopulatedFeed extends ItemFeed {

        private WherePopulatedReceiver receiver;

        public WherePopulatedFeed(Feed out, XPathContext context) {
            super(out, context);
        }

        public void processItem(Item item) throws XPathException {
            // Empty items are dropped entirely. The first non-empty item releases any held start
            // tag, so that tag is output ahead of the item.
            if (!isEmpty(item)) {
                if (receiver != null) {
                    receiver.releaseStartTag();
                }
                getResult().processItem(item);
            }
        }

        /**
         * Elements and documents count as empty when they have no children, so attributes do not
         * count. Other nodes and atomic values are empty when their string value has length 0.
         * Maps and arrays are empty when they hold no entries. Any other item is never empty.
         */
        private boolean isEmpty(Item item) {
            if (item instanceof NodeInfo) {
                switch (((NodeInfo) item).getNodeKind()) {
                    case Type.ELEMENT:
                    case Type.DOCUMENT:
                        return !((NodeInfo) item).hasChildNodes();
                    default:
                        return item.getStringValueCS().length() == 0;
                }
            } else if (item instanceof AtomicValue) {
                return item.getStringValueCS().length() == 0;
            } else if (item instanceof MapItem) {
                return ((MapItem) item).isEmpty();
            } else if (item instanceof ArrayItem) {
                return ((ArrayItem) item).isEmpty();
            } else {
                return false;
            }
        }

        public SequenceReceiver getReceiver() {
            // Created once and then reused, so every later call returns the same receiver and its
            // held state.
            if (receiver == null) {
                receiver = new WherePopulatedReceiver(getResult().getReceiver());
            }
            return receiver;
        }

    }

    private static class WherePopulatedReceiver extends ProxyReceiver {

        /**
         * Nesting depth. Only the outermost start (level 1 once entered) is held back; deeper
         * events pass straight through.
         */
        private int level = 0;
        private boolean pendingStartTag = false;
        private NodeName pendingElemName;
        private SchemaType pendingSchemaType;
        private Location pendingLocationId;
        private int pendingProperties;
        private AttributeCollectionImpl pendingAttributes;
        private List<NamespaceBinding> pendingNamespaces;

        public WherePopulatedReceiver(Receiver next) {
            super(next);
        }

        /**
         * Start of a document node.
         */

        public void startDocument(int properties) throws XPathException {
            // The post-increment tests the depth before entering. A null element name later marks
            // the held start as a document.
            if (level++ == 0) {
                pendingStartTag = true;
                pendingElemName = null;
                pendingProperties = properties;
            } else {
                super.startDocument(properties);
            }
        }


        /**
         * Notify the start of an element
         *
         * @param elemName   the name of the element
         * @param typeCode   the type annotation of the element
         * @param location   provides information such as line number and system ID
         * @param properties bit-significant properties of the element node
         * @throws net.sf.saxon.trans.XPathException
         *          if an error occurs
         */

        public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
            // A child element makes its parent non-empty, so any held tag is released before the
            // depth changes.
            releaseStartTag();
            if (level++ == 0) {
                pendingStartTag = true;
                pendingElemName = elemName;
                pendingSchemaType = typeCode;
                // Held until content arrives, when it is replayed by releaseStartTag.
                pendingLocationId = location.saveLocation();
                pendingProperties = properties;
                // The attribute collection and namespace list are reused across outermost elements
                // and are cleared for each new one.
                if (pendingAttributes == null) {
                    pendingAttributes = new AttributeCollectionImpl(getPipelineConfiguration().getConfiguration());
                } else {
                    pendingAttributes.clear();
                }
                if (pendingNamespaces == null) {
                    pendingNamespaces = new ArrayList<NamespaceBinding>(4);
                } else {
                    pendingNamespaces.clear();
                }
            } else {
                super.startElement(elemName, typeCode, location, properties);
            }
        }

        /**
         * Notify an attribute. Attributes are notified after the startElement event, and before any
         * children. Namespaces and attributes may be intermingled.
         *
         * @param nameCode   The name of the attribute
         * @param typeCode   The type annotation of the attribute
         * @param value      The string value of the attribute
         * @param locationId The location of the attribute, or null if unknown
         * @param properties Bit fields holding boolean properties of the attribute.
         * @throws net.sf.saxon.trans.XPathException
         *          if an error occurs
         */

        public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
            // Attributes of the held tag are buffered; they do not count as content, so they never
            // trigger a release.
            if (level == 1 && pendingStartTag) {
                pendingAttributes.addAttribute(nameCode, typeCode, value.toString(), locationId, properties);
            } else {
                super.attribute(nameCode, typeCode, value, locationId, properties);
            }
        }

        /**
         * Notify a namespace. Namespaces are notified <b>after</b> the startElement event, and before
         * any children for the element. The namespaces that are reported are only required
         * to include those that are different from the parent element; however, duplicates may be reported.
         * A namespace must be notified even if it is the default namespace
         *
         * @param namespaceBinding the prefix/uri pair representing the namespace binding
         * @param properties       any special properties to be associated with this event. The only defined
         *                         property at the moment is {@link net.sf.saxon.event.ReceiverOption#NAMESPACE_OF_ATTRIBUTE}
         * @throws net.sf.saxon.trans.XPathException
         *          if an error occurs
         */

        public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
            if (level == 1 && pendingStartTag) {
                pendingNamespaces.add(namespaceBinding);
            } else {
                super.namespace(namespaceBinding, properties);
            }
        }


        /**
         * Notify the start of the content, that is, the completion of all attributes and namespaces.
         * While the outermost start tag is still pending, the event is held back.
         */

        public void startContent() throws XPathException {
            // Suppressed while the tag is held; releaseStartTag sends its own startContent after
            // replaying namespaces and attributes.
            if (level == 1 && pendingStartTag) {

            } else {
                super.startContent();
            }
        }

        /**
         * Notify the end of a document node
         */

        public void endDocument() throws XPathException {
            // If the outermost start is still held at its end, no content was seen, so neither the
            // start nor the end is output and the node disappears.
            if (--level == 0) {
                if (pendingStartTag) {

                } else {
                    super.endDocument();
                }
            } else {
                super.endDocument();
            }
            // Cleared on every end, so a later outermost node starts with nothing held.
            pendingStartTag = false;
        }

        /**
         * End of element
         */

        public void endElement() throws XPathException {
            if (--level == 0) {
                if (pendingStartTag) {

                } else {
                    super.endElement();
                }
            } else {
                super.endElement();
            }
            pendingStartTag = false;
        }

        /**
         * Release the pending tag, by outputting it to the underlying receiver
         */

        public void releaseStartTag() throws XPathException {
            // Replays the held start in receiver order: startElement, then namespaces, then
            // attributes, then startContent. A document needs only startDocument.
            if (level == 1 && pendingStartTag) {
                if (pendingElemName == null) {
                    getUnderlyingReceiver().startDocument(pendingProperties);
                } else {
                    getUnderlyingReceiver().startElement(pendingElemName, pendingSchemaType,  pendingLocationId, pendingProperties);
                    for (NamespaceBinding ns : pendingNamespaces) {
                        getUnderlyingReceiver().namespace(ns, 0);
                    }
                    for (int i = 0; i < pendingAttributes.getLength(); i++) {
                        getUnderlyingReceiver().attribute(
                                pendingAttributes.getNodeName(i),
                                pendingAttributes.getTypeAnnotation(i),
                                pendingAttributes.getValue(i),
                                pendingAttributes.getLocation(i),
                                pendingAttributes.getProperties(i));
                    }
                    getUnderlyingReceiver().startContent();
                }
                // Cleared so the later events of this node go straight through.
                pendingStartTag = false;
            }
        }

        /**
         * Notify a text node. Adjacent text nodes must have already been merged.
         * Input strings must not contain surrogate pairs: characters must be
         * expressed using a single character for values in the range 0-0xFFFF
         *
         * @param chars      The characters
         * @param locationId if the text node has a system id or line number then this value
         *                   identifies the location
         */
        public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
            // Zero-length text inside the node is not content and is dropped. At depth 0 nothing
            // is held, so text is always passed on.
            if (level == 0 || chars.length() > 0) {
                releaseStartTag();
                super.characters(chars, locationId, properties);
            }
        }

        /**
         * Append an arbitrary item (node or atomic value) to the output
         *
         * @param item       the item to be appended
         * @param locationId the location of the expression or instruction that requested the appending
         *                   of this item
         * @param copyNamespaces options controlling the copying of namespaces
         * @throws net.sf.saxon.trans.XPathException
         *          if the operation fails
         */

        public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
            // An appended zero-length text node is dropped without releasing the tag; any other
            // item counts as content.
            if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.TEXT && item.getStringValueCS().length() == 0) {

            } else {
                releaseStartTag();
                super.append(item, locationId, copyNamespaces);
            }
        }

    }
}

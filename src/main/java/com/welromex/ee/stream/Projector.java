/*
 * Filters a stream of document events down to the nodes that a PathMap says downstream processing
 * can reach, and passes the projected document on to the next receiver. Each startElement advances
 * the set of path-map nodes reachable at that depth and pushes it, and each endElement pops it, so
 * the stacks stay in step with element nesting. When a matched target is atomized or returnable, a
 * copy-all region starts and that element's whole subtree passes through without matching.
 * Namespaces declared on skipped elements are held back and emitted on the next copied descendant.
 * Input and output node counts are printed when the configuration has timing enabled.
 */
package com.welromex.ee.stream;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.PathMap.PathMapArc;
import net.sf.saxon.expr.parser.PathMap.PathMapNode;
import net.sf.saxon.expr.parser.PathMap.PathMapNodeSet;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;

/**
 * Filter node stream so it contains only the data needed to support downstream processing
 */
public class Projector extends ProxyReceiver {

    /**
     * For each open element, the PathMapNodeSet of path-map nodes reached at that depth, or the
     * string "dummy" inside a copy-all region, where the entry is never examined. The bottom entry
     * is the root set pushed by the constructor.
     */
    private Stack pathPositionStack;
    /**
     * For each open element, whether it was forwarded downstream. endElement uses it to decide
     * whether to forward the end tag, and attribute() and namespace() read the top entry.
     */
    private Stack isCopiedStack;
    private int level = 0;
    /**
     * Depth of the element that started a copy-all region, or Integer.MAX_VALUE when none is
     * active, so that no real level compares at or above it.
     */
    private int copyAllLevel = Integer.MAX_VALUE;
    private int inputNodes = 0;
    private int outputNodes = 0;
    private boolean displayStatistics = false;
    /**
     * Namespace bindings from elements that were not copied, held until a copied descendant needs
     * them. The array grows by doubling.
     */
    private NamespaceBinding[] nsStack = new NamespaceBinding[20];
    private int nsStackTop = 0;
    /**
     * Index d holds how many nsStack entries were declared by the open element at depth d+1, so
     * endElement can drop exactly that many.
     */
    private int[] nsCountStack = new int[20];

    public Projector(PathMap.PathMapRoot pathMapRoot, Receiver next) {
        super(next);
        pathPositionStack = new Stack();
        isCopiedStack = new Stack();
        // Seeds the stack with the set holding only the path-map root, which is the state for the
        // document node before any element starts.
        pathPositionStack.push(new PathMap.PathMapNodeSet(pathMapRoot));
    }

    /**
     * Say whether statistics should be output about document projection
     * @param pc the pipeline configuration
     */
    @Override
    public void setPipelineConfiguration(PipelineConfiguration pc) {
        super.setPipelineConfiguration(pc);
        displayStatistics = pc.getConfiguration().isTiming();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties) throws XPathException {
        level++;
        inputNodes++;
        // Doubling keeps an nsCountStack slot for every depth, since namespace() writes at index
        // level-1.
        if (level > nsCountStack.length) {
            nsCountStack = Arrays.copyOf(nsCountStack, nsCountStack.length * 2);
        }
        boolean elementCopied = false;

        // Inside a copy-all region every element is forwarded without matching. The placeholder
        // push keeps pathPositionStack in step so that endElement can pop it.
        if (level > copyAllLevel) {
            super.startElement(elemName, typeCode, location, properties);
            elementCopied = true;
            pathPositionStack.push("dummy");
        } else {
            PathMapNodeSet state = (PathMapNodeSet)pathPositionStack.peek();
            PathMapNodeSet newState = new PathMapNodeSet();
            boolean foundMatch = false;
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMapNode pathNode = (PathMapNode)nodeIter.next();
                PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (PathMapArc arc : pathMapArcs) {
                    NodeTest test = arc.getNodeTest();
                    // Every arc of every current node is tried. Any match means the element is
                    // copied, and all matched targets together form the state for its children.
                    if (test.matches(Type.ELEMENT, elemName, typeCode)) {
                        foundMatch = true;
                        PathMapNode target = arc.getTarget();
                        newState.add(target);
                        // An atomized or returnable target needs the whole subtree. For example, a
                        // match at level 3 sets copyAllLevel to 3, so children at level 4 skip
                        // matching and text at level 3 passes through the >= tests.
                        if (target.isAtomized() || target.isReturnable()) {
                            copyAllLevel = level;
                        }
                    }
                    // A descendant arc can match again further down, so its source node stays in
                    // the state for every deeper level.
                    if (arc.getAxis() == AxisInfo.DESCENDANT) {
                        newState.add(pathNode);
                    }
                }
            }
            pathPositionStack.push(newState);
            // An element with no match is dropped but still gets a state, possibly empty, so its
            // descendants can still match through descendant arcs.
            if (foundMatch) {
                super.startElement(elemName, typeCode, location, properties);
                elementCopied = true;
            }
        }

        if (elementCopied) {
            outputNodes++;

            // output the namespaces that have been accumulated. But first find out how many ancestors
            // were copied, so we know which levels on the nsStack to use
            int pendingNamespaces = 0;
            // Walks up from the parent (isCopiedStack index level-2) to the nearest copied
            // ancestor, summing the held-back namespace counts of the uncopied ancestors in
            // between. Those bindings are the top pendingNamespaces entries of nsStack.
            for (int i=level-2; i>=0; i--) {
                boolean parentCopied = (Boolean)isCopiedStack.get(i);
                if (parentCopied) {
                    break;
                } else {
                    pendingNamespaces += nsCountStack[i];
                }
            }

            // Now output the namespace nodes, taking care not to duplicate them
            for (int i=nsStackTop-pendingNamespaces; i<nsStackTop; i++) {
                // A binding is skipped when a later entry, which comes from a nearer ancestor, has
                // the same prefix, so the innermost declaration of each prefix is the one emitted.
                boolean duplicate = false;
                for (int j=i+1; j<nsStackTop; j++) {
                    if (nsStack[j].getPrefix().equals(nsStack[i].getPrefix())) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    super.namespace(nsStack[i], 0);
                }
            }
        }

        // Pushed after the namespace step, so during the loop above, index level-2 is the parent
        // and the current element has no entry yet.
        isCopiedStack.push(Boolean.valueOf(elementCopied));
    }

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties) throws XPathException {
        inputNodes++;
        // At the copy-all element itself and below it, every attribute is kept.
        if (level >= copyAllLevel) {
            super.attribute(nameCode, typeCode, value, locationId, properties);
            outputNodes++;
        } else {
            // See if the writer is writing the element containing these attributes
            boolean copied = (Boolean)isCopiedStack.peek();
            // Attributes of a dropped element are never forwarded, since no start tag was sent to
            // attach them to. Otherwise the first attribute arc that matches in the current state
            // keeps the attribute.
            if (copied) {
                // Copy the attribute if any arc from the current state matches it
                PathMapNodeSet state = (PathMapNodeSet)pathPositionStack.peek();
                Iterator nodeIter = state.iterator();
                while (nodeIter.hasNext()) {
                    PathMapNode pathNode = (PathMapNode)nodeIter.next();
                    PathMapArc[] pathMapArcs = pathNode.getArcs();
                    for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                        PathMapArc arc = pathMapArcs[arcIndex];
                        NodeTest test = arc.getNodeTest();
                        if (test.matches(Type.ATTRIBUTE, nameCode, typeCode)) {
                            super.attribute(nameCode, typeCode, value, locationId, properties);
                            outputNodes++;
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void namespace(NamespaceBinding namespaceBinding, int properties) throws XPathException {
        // namespaces of elements that are not copied are held back until a descendant is copied

        boolean copied = (Boolean)isCopiedStack.peek();

        // Namespace events follow their element's startElement, so the top of isCopiedStack
        // belongs to that element.
        if (copied) {
            // element already started, so pass it directly
            super.namespace(namespaceBinding, properties);
        } else {
            // stack it up until we know where we are
            if (nsStack.length <= nsStackTop) {
                NamespaceBinding[] newStack = new NamespaceBinding[nsStack.length*2];
                System.arraycopy(nsStack, 0, newStack, 0, nsStackTop);
                nsStack = newStack;
            }
            nsStack[nsStackTop++] = namespaceBinding;
            // level was already raised by startElement, so level-1 is the slot of the element now
            // open.
            nsCountStack[level-1]++;
        }
    }

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        inputNodes++;
        // Uses >=, as attributes, comments and processing instructions do, so text directly inside
        // the element that set copyAllLevel is copied without matching.
        if (level >= copyAllLevel) {
            super.characters(chars, locationId, properties);
            outputNodes++;
        } else {
            // Find the best match node for text in the current state
            PathMapNodeSet state = (PathMapNodeSet)pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMapNode pathNode = (PathMapNode)nodeIter.next();
                PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    // Only the node kind is tested, so any arc from the current state that accepts
                    // text nodes keeps every text node here.
                    if (test.matches(Type.TEXT, null, null)) {
                        super.characters(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.comment(chars, locationId, properties);
            outputNodes++;
        } else {
            // Find the best match node for a comment in the current state
            PathMapNodeSet state = (PathMapNodeSet)pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMapNode pathNode = (PathMapNode)nodeIter.next();
                PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    // Same scheme as characters: any arc from the current state whose test accepts
                    // comments keeps the comment.
                    if (test.matches(Type.COMMENT, null, null)) {
                        super.comment(chars, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) throws XPathException {
        inputNodes++;
        if (level >= copyAllLevel) {
            super.processingInstruction(target, data, locationId, properties);
            outputNodes++;
        } else {
            // Find the best match node for a processing instruction in the current state
            PathMapNodeSet state = (PathMapNodeSet)pathPositionStack.peek();
            Iterator nodeIter = state.iterator();
            while (nodeIter.hasNext()) {
                PathMapNode pathNode = (PathMapNode)nodeIter.next();
                PathMapArc[] pathMapArcs = pathNode.getArcs();
                for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
                    PathMapArc arc = pathMapArcs[arcIndex];
                    NodeTest test = arc.getNodeTest();
                    // The target is wrapped as an unprefixed name so that name tests on
                    // processing-instruction arcs can compare it.
                    if (test.matches(Type.PROCESSING_INSTRUCTION, new NoNamespaceName(target), null)) {
                        super.processingInstruction(target, data, locationId, properties);
                        outputNodes++;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Pops in reverse order of startElement (copied flag, then path state, then depth), so
        // each stack top again matches the parent.
        boolean wasCopied = (Boolean)isCopiedStack.pop();
        if (wasCopied) {
            super.endElement();
        }
        pathPositionStack.pop();
        level--;
        // Leaving the element that started a copy-all region ends it. For example, closing the
        // level-3 element drops level to 2 and restores the sentinel.
        if (level < copyAllLevel) {
            copyAllLevel = Integer.MAX_VALUE;
        }
        // After the decrement, level indexes the closed element's slot. Its held-back namespaces
        // are discarded and the slot is zeroed for the next sibling.
        nsStackTop -= nsCountStack[level];
        nsCountStack[level] = 0;
    }

    @Override
    public void endDocument() throws XPathException {
        if (displayStatistics) {
            outputStatistics(System.err);
        }
        super.endDocument();
    }

    public void outputStatistics(PrintStream out) {
        out.println("Document projection for " + getSystemId());
        // The reduction uses integer division. For example, 200 input nodes and 50 output nodes
        // give 100 - 25 = 75%.
        out.println("-- Input nodes " + inputNodes + "; output nodes " + outputNodes +
                "; reduction = " + (100 - (100*outputNodes)/inputNodes) + "%");
    }

}

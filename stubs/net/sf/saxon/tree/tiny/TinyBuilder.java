// Stand-in for the host engine's class net.sf.saxon.tree.tiny.TinyBuilder: builds the one small in-memory tree.
package net.sf.saxon.tree.tiny;

import java.util.ArrayDeque;
import java.util.Deque;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.tree.linked.NodeImpl;

public class TinyBuilder extends Builder {

    private int nodeNr;
    private final Deque<TinyNodeImpl> open = new ArrayDeque<TinyNodeImpl>();
    private TinyNodeImpl lastCompleted;

    public TinyBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    /**
     * An empty body: Saxon uses the statistics to size a new tree's arrays, but this stub ignores
     * them.
     */
    public void setStatistics(Statistics stats) {
    }

    protected NodeImpl makeDocument() {
        return new TinyDocumentImpl();
    }

    protected NodeImpl makeElementNode(NodeInfo parent, NodeName elemName, Location location) {
        TinyNodeImpl element = new TinyNodeImpl(elemName, nodeNr++);
        open.push(element);
        return element;
    }

    public void endElement() {
        lastCompleted = open.poll();
        super.endElement();
    }

    /** The element whose end was received last. */
    public TinyNodeImpl getLastCompletedElement() {
        return lastCompleted;
    }
}

// Stand-in for the host engine's class net.sf.saxon.tree.linked.LinkedTreeBuilder: builds the one small in-memory
// tree, with element nodes made by a node factory if one is set.
package net.sf.saxon.tree.linked;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;

public class LinkedTreeBuilder extends Builder {

    private NodeFactory nodeFactory;
    private boolean lineNumbering;

    public LinkedTreeBuilder(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setNodeFactory(NodeFactory factory) {
        nodeFactory = factory;
    }

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    protected NodeImpl makeElementNode(NodeInfo parent, NodeName elemName, Location location) {
        ElementImpl element = nodeFactory == null ? new ElementImpl() : nodeFactory.makeElementNode(parent, elemName, location);
        element.initialise(elemName, lineNumbering ? location : null);
        return element;
    }
}

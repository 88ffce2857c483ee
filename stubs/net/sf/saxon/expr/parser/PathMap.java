// Stand-in for the host engine's class net.sf.saxon.expr.parser.PathMap: the map of the paths through a document that
// an expression reads, built by the expressions' own addToPathMap(). A node stands for the nodes that a path reaches,
// an arc for a step (an axis and a node test) from one node to the next; every path starts at the root that stands
// for the document of the context item.
package net.sf.saxon.expr.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.NodeTest;

public class PathMap {

    private final PathMapRoot root = new PathMapRoot();
    private final Map<Binding, PathMapNodeSet> variables = new HashMap<Binding, PathMapNodeSet>();

    /** The map of the paths that the expression reads; the nodes of its result are returned. */
    public PathMap(Expression exp) {
        PathMapNodeSet result = exp.addToPathMap(this, null);
        if (result != null) {
            result.setReturnable(true);
        }
    }

    /** The root where the paths from the context document start. */
    public PathMapRoot getContextDocumentRoot() {
        return root;
    }

    public void registerPathForVariable(Binding binding, PathMapNodeSet nodeSet) {
        variables.put(binding, nodeSet);
    }

    /** The nodes that the variable's value holds, or null if it holds no nodes of the map. */
    public PathMapNodeSet getPathForVariable(Binding binding) {
        return variables.get(binding);
    }

    public static class PathMapNode {

        private final List<PathMapArc> arcs = new ArrayList<PathMapArc>();
        private boolean atomized;
        private boolean returnable;

        /** A step from this node along the axis to the nodes that pass the test: the node that stands for them. */
        public PathMapNode createArc(byte axis, NodeTest test) {
            // This stub always adds a new arc, so the same step taken twice gives two branches;
            // Saxon's createArc returns the target of an existing arc that has the same axis and
            // node test.
            PathMapArc arc = new PathMapArc(axis, test, new PathMapNode());
            arcs.add(arc);
            return arc.target;
        }

        public PathMapArc[] getArcs() {
            return arcs.toArray(new PathMapArc[0]);
        }

        /** True if the typed values of the nodes are read. */
        public boolean isAtomized() {
            return atomized;
        }

        /** True if the nodes are in the expression's result. */
        public boolean isReturnable() {
            return returnable;
        }
    }

    public static class PathMapRoot extends PathMapNode {
    }

    public static class PathMapArc {

        private final byte axis;
        private final NodeTest test;
        private final PathMapNode target;

        PathMapArc(byte axis, NodeTest test, PathMapNode target) {
            this.axis = axis;
            this.test = test;
            this.target = target;
        }

        public byte getAxis() {
            return axis;
        }

        public NodeTest getNodeTest() {
            return test;
        }

        public PathMapNode getTarget() {
            return target;
        }
    }

    /** The nodes of the map that an expression's value may hold. */
    public static class PathMapNodeSet extends HashSet<PathMapNode> {

        public PathMapNodeSet() {
        }

        public PathMapNodeSet(PathMapNode node) {
            add(node);
        }

        public void setAtomized() {
            for (PathMapNode node : this) {
                node.atomized = true;
            }
        }

        public void setReturnable(boolean returnable) {
            for (PathMapNode node : this) {
                node.returnable = returnable;
            }
        }
    }
}

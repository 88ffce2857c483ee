// Stand-in for the host engine's class net.sf.saxon.tree.tiny.Statistics: size hints, which the stand-in tree does not need.
package net.sf.saxon.tree.tiny;

public class Statistics {

    public static final Statistics SOURCE_DOCUMENT_STATISTICS = new Statistics(0, 0, 0, 0);
    public static final Statistics TEMPORARY_TREE_STATISTICS = new Statistics(0, 0, 0, 0);

    /**
     * Saxon keeps these sizes; this stub ignores them.
     */
    public Statistics(int nodes, int attributes, int namespaces, int characters) {
    }
}

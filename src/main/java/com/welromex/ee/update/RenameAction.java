/*
 * Pending action that gives an element, attribute or processing instruction a new name. It runs at
 * stage 1. The new name is also read by the list's namespace and duplicate-attribute checks.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;

/**
 * The renaming of an element, attribute or processing instruction (upd:rename)
 */
public class RenameAction extends PendingUpdateAction {

    private final NodeInfo node;
    private final NodeName newName;

    public RenameAction(NodeInfo node, NodeName newName) {
        this.node = node;
        this.newName = newName;
    }

    public NodeName getNewName() {
        return newName;
    }

    public NodeInfo getTargetNode() {
        return node;
    }

    public int getApplicationStage() {
        // Stage 1, so the rename takes effect before the other inserts, replacements and deletes.
        return 1;
    }

    /**
     * The node must be a MutableNodeInfo, because the body casts it; any other node fails with
     * ClassCastException.
     */
    public void apply() {
        ((MutableNodeInfo) node).rename(newName);
    }
}

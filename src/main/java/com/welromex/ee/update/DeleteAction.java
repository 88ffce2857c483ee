/*
 * Pending action that removes one node from its tree. It runs at stage 5, after every other kind
 * of action in the list.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * The deletion of a node (upd:delete)
 */
public class DeleteAction extends PendingUpdateAction {

    private final NodeInfo node;

    public DeleteAction(NodeInfo node) {
        this.node = node;
    }

    public NodeInfo getTargetNode() {
        return node;
    }

    public int getApplicationStage() {
        // 5 is the highest stage, so inserts, renames and replacements on or around this node are
        // applied before it disappears.
        return 5;
    }

    public void apply() {
        ((MutableNodeInfo) node).delete();
    }
}

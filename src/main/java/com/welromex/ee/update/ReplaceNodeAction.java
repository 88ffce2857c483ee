/*
 * Pending action that replaces a non-attribute node with an array of nodes, possibly empty. It
 * runs at stage 3.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * The replacement of a node other than an attribute by a sequence of nodes, possibly empty
 * (upd:replaceNode)
 */
public class ReplaceNodeAction extends PendingUpdateAction {

    private final NodeInfo[] replacement;
    private final MutableNodeInfo target;

    public ReplaceNodeAction(NodeInfo[] replacement, MutableNodeInfo target) {
        this.replacement = replacement;
        this.target = target;
    }

    public NodeInfo getTargetNode() {
        return target;
    }

    public int getApplicationStage() {
        // Stage 3, shared with attribute replacement, so every replaceNode runs after the inserts
        // and renames.
        return 3;
    }

    public void apply() {
        // The second argument of MutableNodeInfo.replace is its inherit flag.
        target.replace(replacement, true);
    }
}

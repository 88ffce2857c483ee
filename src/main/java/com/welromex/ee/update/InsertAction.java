/*
 * Pending action that inserts an array of nodes relative to a target, either as children or as
 * siblings. The position token chosen by the parser decides the stage and the tree call: 118 and
 * 119 insert siblings, and 116, 117 and 120 insert children.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
 * The insertion of nodes into, before or after a target node (upd:insertInto, insertIntoAsFirst,
 * insertIntoAsLast, insertBefore, insertAfter)
 */
public class InsertAction extends PendingUpdateAction {

    private final NodeInfo[] content;
    private final MutableNodeInfo target;
    private final int position;
    private final boolean inherit;

    /**
     * @param content  the nodes to be inserted
     * @param target   the node into which, or next to which, they are inserted
     * @param position token code: 120 into, 116 as first into, 117 as last into, 118 before, 119 after
     * @param inherit  true if the inserted nodes inherit the namespaces of their new parent
     */
    public InsertAction(NodeInfo[] content, MutableNodeInfo target, int position, boolean inherit) {
        this.content = content;
        this.target = target;
        this.position = position;
        this.inherit = inherit;
    }

    public NodeInfo getTargetNode() {
        return target;
    }

    public int getApplicationStage() {
        // Only plain "into" (120) runs at stage 1, together with renames and attribute inserts.
        // The other four codes, for example 116 or 118, run at stage 2.
        return position == 120 ? 1 : 2;
    }

    public void apply() {
        switch (position) {
            case 118:
                // The second argument chooses the side: true puts the nodes before the target, and
                // false (119) puts them after it.
                target.insertSiblings(content, true, inherit);
                break;
            case 119:
                target.insertSiblings(content, false, inherit);
                break;
            // Reached for 116, 117 and 120. Only 116 puts the children at the start, so an
            // unexpected code would also be treated as an insert at the end.
            default:
                // "into" places the nodes last, as "as last into" does
                target.insertChildren(content, position == 116, inherit);
        }
    }
}

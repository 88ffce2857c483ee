/*
 * Pending action that gives a node a new string value. For an element this is
 * replaceElementContent at stage 4; for any other node it is replaceValue at stage 1.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * The replacement of the value of a node: upd:replaceValue for an attribute, text, comment or
 * processing instruction, upd:replaceElementContent for an element
 */
public class ReplaceValueAction extends PendingUpdateAction {

    private final String newValue;
    private final MutableNodeInfo target;

    public ReplaceValueAction(String newValue, MutableNodeInfo target) {
        this.newValue = newValue;
        this.target = target;
    }

    public NodeInfo getTargetNode() {
        return target;
    }

    public int getApplicationStage() {
        // For example, a text node gets stage 1 and an element gets stage 4, which is after node
        // replacement and before delete.
        return target.getNodeKind() == Type.ELEMENT ? 4 : 1;
    }

    public void apply() {
        // The same call serves both cases. The stage is what separates the element case.
        target.replaceStringValue(newValue);
    }
}

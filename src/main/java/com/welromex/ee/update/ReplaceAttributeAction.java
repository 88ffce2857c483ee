/*
 * Pending action that swaps one attribute of an element for a collection of attributes, possibly
 * none. The target is the attribute, while the element is kept separately so that apply and the
 * list's namespace and name checks can reach it. It runs at stage 3 with the other node
 * replacements.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.AttributeCollectionImpl;

/**
 * The replacement of an attribute by a set of attributes, possibly empty (upd:replaceNode applied
 * to an attribute)
 */
public class ReplaceAttributeAction extends PendingUpdateAction {

    /**
     * This is the owner of the replaced attribute. The list binds the replacement names' prefixes
     * on this element, not on the target.
     */
    private final NodeInfo element;
    private final NodeInfo attribute;
    private final AttributeCollectionImpl replacement;

    public ReplaceAttributeAction(NodeInfo element, NodeInfo attribute, AttributeCollectionImpl replacement) {
        this.element = element;
        this.attribute = attribute;
        this.replacement = replacement;
    }

    public NodeInfo getElement() {
        return element;
    }

    public AttributeCollectionImpl getReplacement() {
        return replacement;
    }

    public NodeInfo getTargetNode() {
        return attribute;
    }

    public int getApplicationStage() {
        // Stage 3, after the stage 1 and 2 inserts and renames, and before element content
        // replacement and deletes.
        return 3;
    }

    public void apply() {
        MutableNodeInfo parent = (MutableNodeInfo) element;
        // The old attribute is removed first, and the new ones are then added in collection order.
        // An empty collection simply deletes the attribute.
        parent.removeAttribute(attribute);
        for (int i = 0; i < replacement.getLength(); i++) {
            parent.addAttribute(replacement.getNodeName(i), replacement.getTypeAnnotation(i),
                    replacement.getValue(i), replacement.getProperties(i));
        }
    }
}

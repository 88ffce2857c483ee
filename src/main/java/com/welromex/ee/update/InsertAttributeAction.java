/*
 * Pending action that adds one attribute, with its name, type, value and properties, to an
 * element. The constructor rejects a prefix that the element already binds to another namespace.
 * The action runs at stage 1, and PendingUpdateListImpl reads its name to check namespace and
 * duplicate-name conflicts.
 */
package com.welromex.ee.update;

import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * The insertion of an attribute on an element (upd:insertAttributes)
 */
public class InsertAttributeAction extends PendingUpdateAction {

    private final NodeInfo element;
    private final NodeName name;
    private final SimpleType type;
    private final CharSequence value;
    private final int properties;

    /**
     * @throws XPathException XUDY0023 if the attribute's prefix is bound to another namespace on the element
     */
    public InsertAttributeAction(NodeInfo element, NodeName name, SimpleType type, CharSequence value, int properties)
            throws XPathException {
        // The fields are set before the check, but a failed check throws, so no instance with a
        // conflicting prefix escapes.
        this.element = element;
        this.name = name;
        this.type = type;
        this.value = value;
        this.properties = properties;
        // An unprefixed attribute is in no namespace and adds no binding, so it cannot conflict.
        if (!name.getPrefix().isEmpty()) {
            String existing = new InscopeNamespaceResolver(element).getURIForPrefix(name.getPrefix(), false);
            // A null result means the prefix is unbound on the element, and an equal URI reuses
            // the existing binding. For example, if p is bound to namespace A on the element,
            // inserting p:x in namespace B fails with XUDY0023.
            if (existing != null && !existing.equals(name.getURI())) {
                throw new XPathException("The namespace of inserted attribute " + name.getDisplayName()
                        + " conflicts with a namespace binding of the element", "XUDY0023");
            }
        }
    }

    public NodeName getName() {
        return name;
    }

    public NodeInfo getTargetNode() {
        return element;
    }

    public int getApplicationStage() {
        // Stage 1 puts attribute inserts in the first group, before any replacement or delete.
        return 1;
    }

    /**
     * The element must be a MutableNodeInfo, because the body casts it; any other node fails with
     * ClassCastException when the action is applied.
     */
    public void apply() {
        ((MutableNodeInfo) element).addAttribute(name, type, value, properties);
    }
}

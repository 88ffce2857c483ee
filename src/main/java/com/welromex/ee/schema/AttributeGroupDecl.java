/*
 * Holds a named attribute group as a mutable record. Attribute uses and group references are
 * appended in order, duplicates included, and the getters return the live lists, so callers see
 * later additions and can change the lists.
 */
package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;

/**
 * A named attribute group: attribute uses and references to other attribute groups, all added to any complex
 * type that refers to the group.
 */
public class AttributeGroupDecl {

    private final StructuredQName name;
    private final List<AttributeUse> attributeUses = new ArrayList<AttributeUse>();
    /**
     * References are kept as names only; nothing here resolves them or checks for cycles.
     */
    private final List<StructuredQName> groupReferences = new ArrayList<StructuredQName>();

    public AttributeGroupDecl(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getName() {
        return name;
    }

    public void addAttributeUse(AttributeUse use) {
        attributeUses.add(use);
    }

    public List<AttributeUse> getAttributeUses() {
        return attributeUses;
    }

    public void addAttributeGroupReference(StructuredQName name) {
        groupReferences.add(name);
    }

    public List<StructuredQName> getAttributeGroupReferences() {
        return groupReferences;
    }
}

/*
 * Indexes global components by qualified name, one map per kind, and runs the whole-schema passes
 * over them. fixup resolves references kind by kind, and validate then checks the user-defined
 * types. addComponents merges another schema's maps into this one, refusing a name bound to a
 * different object. The compiler builds one of these per namespace and merges them into a fresh
 * one as its result.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A compiled schema: the global components (element and attribute declarations, types, named model groups and
 * attribute groups) of one or more target namespaces, by name.
 */
public class PreparedSchema {

    protected final EnterpriseConfiguration config;
    /**
     * LinkedHashMap keeps insertion order, so fixup and validate visit components, and report
     * their errors, in the order they were added.
     */
    private final Map<StructuredQName, ElementDecl> elementDecls = new LinkedHashMap<StructuredQName, ElementDecl>();
    private final Map<StructuredQName, AttributeDecl> attributeDecls = new LinkedHashMap<StructuredQName, AttributeDecl>();
    private final Map<StructuredQName, SchemaType> types = new LinkedHashMap<StructuredQName, SchemaType>();
    private final Map<StructuredQName, ModelGroup> modelGroups = new LinkedHashMap<StructuredQName, ModelGroup>();
    private final Map<StructuredQName, AttributeGroupDecl> attributeGroups = new LinkedHashMap<StructuredQName, AttributeGroupDecl>();

    public PreparedSchema(EnterpriseConfiguration config) {
        this.config = config;
    }

    public void addElementDecl(ElementDecl decl) {
        // A second declaration with the same name replaces the first without notice; duplicates
        // are detected only by addComponents.
        elementDecls.put(decl.getComponentName(), decl);
    }

    public void addAttributeDecl(AttributeDecl decl) {
        attributeDecls.put(decl.getComponentName(), decl);
    }

    public void addType(SchemaType type) {
        types.put(type.getStructuredQName(), type);
    }

    public void addModelGroup(StructuredQName name, ModelGroup group) {
        modelGroups.put(name, group);
    }

    public void addAttributeGroup(AttributeGroupDecl group) {
        attributeGroups.put(group.getName(), group);
    }

    /**
     * Get the licence under which the schema's licensed features run
     *
     * @return -1: the schema was loaded under no local licence
     */
    public int getLocalLicenseId() {
        // Always -1 for this class.
        return -1;
    }

    public ElementDecl getElementDecl(StructuredQName name) {
        return elementDecls.get(name);
    }

    public AttributeDecl getAttributeDecl(StructuredQName name) {
        return attributeDecls.get(name);
    }

    public SchemaType getSchemaType(StructuredQName name) {
        return types.get(name);
    }

    public ModelGroup getModelGroup(StructuredQName name) {
        return modelGroups.get(name);
    }

    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        return attributeGroups.get(name);
    }

    public Collection<ElementDecl> getElementDecls() {
        // A live view of the map's values: later additions show through it, and removing from it
        // removes the declaration.
        return elementDecls.values();
    }

    public Collection<SchemaType> getTypes() {
        return types.values();
    }

    /**
     * Resolve the references between the components
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // Types go first, then elements, attributes and groups. Each component's own fixup, where
        // guarded, keeps anything reached twice from being done twice.
        for (SchemaType t : types.values()) {
            if (t instanceof UserComplexType) {
                ((UserComplexType) t).fixup(compiler);
            } else if (t instanceof UserSimpleType) {
                ((UserSimpleType) t).fixup(compiler);
            }
        }
        for (ElementDecl e : elementDecls.values()) {
            e.fixup(compiler);
        }
        for (AttributeDecl a : attributeDecls.values()) {
            a.fixup(compiler);
        }
        for (ModelGroup g : modelGroups.values()) {
            g.fixup(compiler);
        }
    }

    /**
     * Check the components after fixup
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void validate(SchemaCompiler compiler) throws SchemaException {
        for (SchemaType t : types.values()) {
            if (t instanceof UserComplexType) {
                ((UserComplexType) t).validate(compiler);
            } else if (t instanceof UserSimpleType) {
                ((UserSimpleType) t).validate(compiler);
            }
        }
        for (ElementDecl e : elementDecls.values()) {
            // Named types were checked in the first loop; an anonymous complex type of a global
            // element has no name, so it is reached only here. Local elements' anonymous types are
            // not visited by this loop.
            if (e.getType() instanceof UserComplexType && e.getType().getStructuredQName() == null) {
                ((UserComplexType) e.getType()).validate(compiler);
            }
        }
    }

    /**
     * Add the components of another schema to this one. A component already present under the same name must be
     * the same component.
     *
     * @param other the schema to add
     * @throws SchemaException if a name would stand for two different components
     */
    public void addComponents(PreparedSchema other) throws SchemaException {
        // Each kind is merged in full before the next is checked, so a clash among types leaves
        // the element and attribute declarations already merged.
        merge(elementDecls, other.elementDecls, "element declaration");
        merge(attributeDecls, other.attributeDecls, "attribute declaration");
        merge(types, other.types, "type");
        merge(modelGroups, other.modelGroups, "model group");
        merge(attributeGroups, other.attributeGroups, "attribute group");
    }

    private static <T> void merge(Map<StructuredQName, T> into, Map<StructuredQName, T> from, String kind)
            throws SchemaException {
        // Every name is checked before putAll, so a map that fails is left unchanged.
        for (Map.Entry<StructuredQName, T> e : from.entrySet()) {
            T old = into.get(e.getKey());
            // Compared by identity: the same object met through two paths is accepted, while a
            // distinct object with the same name is refused even if its content is equal.
            if (old != null && old != e.getValue()) {
                throw new SchemaException("Duplicate " + kind + " " + e.getKey().getDisplayName()
                        + ": a different one is already loaded");
            }
        }
        into.putAll(from);
    }
}

/*
 * Holds an attribute declaration's name, type and value constraints while a schema is compiled.
 * The type is either set directly or found through a TypeReference that fixup resolves. getType
 * prefers the direct type and otherwise accepts the reference's target only if it is simple. The
 * name-based getters require setAttributeName to have run.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An attribute declaration, global or local; its type is a simple type, named or anonymous.
 */
public class AttributeDecl {

    private final EnterpriseConfiguration config;
    private StructuredQName name;
    private TypeReference typeReference;
    private SimpleType type;
    private String defaultValue;
    private String fixedValue;
    /**
     * Used only to place the error that fixup reports.
     */
    private Location location;

    /**
     * Create an attribute declaration
     *
     * @param config the configuration
     * @param global true for a top-level declaration
     */
    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setAttributeName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    /**
     * Get the fingerprint of the attribute's name in the configuration's name pool
     *
     * @return the fingerprint
     */
    public int getFingerprint() {
        // allocate gives a name code that includes the prefix; masking with FP_MASK keeps only the
        // fingerprint, so names that differ only in prefix give equal results.
        return config.getNamePool().allocate(name.getPrefix(), name.getURI(), name.getLocalPart()) & NamePool.FP_MASK;
    }

    public String getTargetNamespace() {
        return name.getURI();
    }

    public String getName() {
        return name.getLocalPart();
    }

    public void setTypeReference(TypeReference reference) {
        typeReference = reference;
    }

    public void setType(SimpleType type) {
        this.type = type;
    }

    /**
     * Get the declared type
     *
     * @return the simple type, or null if the attribute may have any value
     */
    public SimpleType getType() {
        if (type != null) {
            return type;
        }
        // The result is null before the reference is resolved, or when it points at a complex
        // type.
        SchemaType t = typeReference == null ? null : typeReference.getTarget();
        return t instanceof SimpleType ? (SimpleType) t : null;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    /**
     * Resolve the type reference; an attribute's type must be simple
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // A reference that is already resolved is skipped, so repeated fixup calls resolve it only
        // once.
        if (typeReference != null && typeReference.getTarget() == null) {
            typeReference.fixup(compiler);
            SchemaType t = typeReference.getTarget();
            if (t != null && !(t instanceof SimpleType)) {
                // Reported through the compiler, which may throw; otherwise the reference keeps
                // its complex target and getType returns null.
                compiler.error("The type of attribute " + name.getDisplayName() + " must be a simple type", location);
            }
        }
        // An inline user-defined type is fixed up on every call, whether or not a reference was
        // resolved.
        if (type instanceof UserSimpleType) {
            ((UserSimpleType) type).fixup(compiler);
        }
    }
}

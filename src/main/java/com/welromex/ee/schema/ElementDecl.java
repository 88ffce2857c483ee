/*
 * Holds one element declaration as the schema reader fills it in, and at fixup resolves its named
 * type reference, fixes up an anonymous type and then its type alternatives. The fixedUp flag
 * makes fixup run once however many particles reach the declaration. getType answers from the
 * anonymous type if there is one, else from whatever the reference's target is, so a named type is
 * only seen once the reference has been resolved.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An element declaration, global or local. Its type is given by a reference to a named type, or directly as an
 * anonymous type; with neither, the element may have any content.
 */
public class ElementDecl {

    /**
     * getTargetNamespace reads the URI from this name, so the name must be set before that call.
     */
    private StructuredQName name;
    private String generatedId;
    private TypeReference typeReference;
    /**
     * An anonymous type; when set it shadows typeReference in getType, even if a reference is also
     * set.
     */
    private SchemaType type;
    private boolean nillable;
    private boolean isAbstract;
    /**
     * A bit mask of the derivation methods xsi:type may not use here; 0, the default, blocks none.
     */
    private int block;
    private String defaultValue;
    private String fixedValue;
    /**
     * Final and handed out as the list itself by getTypeAlternatives, which is how callers add
     * alternatives.
     */
    private final List<TypeAlternative> typeAlternatives = new ArrayList<TypeAlternative>();
    /**
     * Set on the first fixup call, so later calls return at once.
     */
    private boolean fixedUp;

    /**
     * Create an element declaration
     *
     * @param config   the configuration
     * @param global   true for a top-level declaration
     * @param location where it was declared; may be null
     */
    public ElementDecl(EnterpriseConfiguration config, boolean global, Location location) {
    }

    public void setElementName(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getComponentName() {
        return name;
    }

    public String getTargetNamespace() {
        return name.getURI();
    }

    public void setGeneratedId(String id) {
        generatedId = id;
    }

    public void setTypeReference(TypeReference reference) {
        typeReference = reference;
    }

    /**
     * Give the declaration an anonymous type
     *
     * @param type the type declared within the element declaration
     */
    public void setType(SchemaType type) {
        this.type = type;
    }

    /**
     * Get the declared type
     *
     * @return the type, or null if none is declared (or a referenced type is missing)
     */
    public SchemaType getType() {
        // With an anonymous type set, that type is returned. Without one, a reference gives its
        // target, which is null if the reference is unresolved. With neither, the result is null,
        // meaning any content.
        return type != null ? type : typeReference == null ? null : typeReference.getTarget();
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Set the derivation methods that may not be used by xsi:type in place of the declared type
     *
     * @param block DERIVATION_ bits of SchemaType
     */
    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlock() {
        return block;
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

    public boolean hasTypeAlternatives() {
        return !typeAlternatives.isEmpty();
    }

    /**
     * The live list, not a copy: changes made through it change the declaration.
     */
    public List<TypeAlternative> getTypeAlternatives() {
        return typeAlternatives;
    }

    /**
     * Resolve the type reference and fix up an anonymous type
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        if (fixedUp) {
            return;
        }
        // Set before anything is fixed up, so that a type which leads back to this declaration
        // stops at the guard instead of recursing.
        fixedUp = true;
        if (typeReference != null) {
            typeReference.fixup(compiler);
        }
        // Only the two user-defined type classes are fixed up; a type of any other class is left
        // as it is.
        if (type instanceof UserComplexType) {
            ((UserComplexType) type).fixup(compiler);
        } else if (type instanceof UserSimpleType) {
            ((UserSimpleType) type).fixup(compiler);
        }
        // Alternatives come last, after the declared type has been resolved.
        for (TypeAlternative alternative : typeAlternatives) {
            alternative.fixup(compiler);
        }
    }
}

/*
 * Pairs an optional compiled test with the type to assign when it holds. The type is either given
 * directly or named through a TypeReference set afterwards, and fixup must run before
 * getSchemaType can give a named type. The parameter map is what the test may refer to.
 */
package com.welromex.ee.schema;

import java.util.Collections;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A type alternative of an element declaration (XSD 1.1 conditional type assignment): the type to use when the
 * test holds for the element; an alternative without a test always applies.
 */
public class TypeAlternative {

    private final XPathExpression condition;
    private final SchemaType type;
    private final Map<StructuredQName, XPathVariable> parameters;
    /**
     * Set only for a named type, after construction; getSchemaType and fixup use it only when no
     * direct type was given.
     */
    private TypeReference typeReference;

    /**
     * Create a type alternative
     *
     * @param condition  the compiled test, or null for none
     * @param type       the type selected
     * @param parameters the validation parameters the test uses, by name
     */
    public TypeAlternative(XPathExpression condition, SchemaType type, Map<StructuredQName, XPathVariable> parameters) {
        this.condition = condition;
        this.type = type;
        // A null map becomes an empty one, so callers of getParameters never need a null check.
        this.parameters = parameters == null ? Collections.<StructuredQName, XPathVariable>emptyMap() : parameters;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Give the alternative a named type, resolved when the schema is fixed up
     *
     * @param reference the reference to the type
     */
    public void setTypeReference(TypeReference reference) {
        typeReference = reference;
    }

    public SchemaType getSchemaType() {
        // A direct type wins; otherwise the reference's target, which stays null until fixup has
        // resolved it.
        return type != null || typeReference == null ? type : typeReference.getTarget();
    }

    /**
     * Resolve the named type, or fix up the anonymous one
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // A named type is resolved through its reference, an anonymous user type is fixed up in
        // place, and a built-in type needs nothing.
        if (typeReference != null) {
            typeReference.fixup(compiler);
        } else if (type instanceof UserComplexType) {
            ((UserComplexType) type).fixup(compiler);
        } else if (type instanceof UserSimpleType) {
            ((UserSimpleType) type).fixup(compiler);
        }
    }

    public Map<StructuredQName, XPathVariable> getParameters() {
        return parameters;
    }
}

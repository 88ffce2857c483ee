package com.welromex.ee.schema;

import java.util.Collections;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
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
     * Create a type alternative
     *
     * @param condition  the compiled test, or null for none
     * @param type       the type selected
     * @param parameters the validation parameters the test uses, by name
     */
    public TypeAlternative(XPathExpression condition, SchemaType type, Map<StructuredQName, XPathVariable> parameters) {
        this.condition = condition;
        this.type = type;
        this.parameters = parameters == null ? Collections.<StructuredQName, XPathVariable>emptyMap() : parameters;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public SchemaType getSchemaType() {
        return type;
    }

    public Map<StructuredQName, XPathVariable> getParameters() {
        return parameters;
    }
}

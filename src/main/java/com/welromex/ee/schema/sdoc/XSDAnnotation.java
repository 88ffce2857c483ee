/*
 * Accepts annotation elements with any attributes and children, checking nothing, since
 * prepareAttributes is empty.
 */
package com.welromex.ee.schema.sdoc;

/**
 * An xs:annotation, xs:documentation or xs:appinfo element. Its content is documentation, which the schema
 * compiler does not look at.
 */
public class XSDAnnotation extends SchemaElement {

    public void prepareAttributes() {
    }
}

/*
 * Matches a node's type annotation against a declared type by walking the annotation's base-type
 * chain up to its root.
 */
package com.welromex.ee.validate;

import net.sf.saxon.type.SchemaType;

/**
 * The rule shared by the node tests schema-element(N) and schema-attribute(N): besides having the declared name,
 * a matching node must be annotated with the declared type or a type derived from it.
 */
public class SchemaElementTest {

    /**
     * Decide whether a node's type annotation matches the type of a declaration
     *
     * @param requiredType the declared type, or null if the declaration allows any value
     * @param annotation   the node's type annotation
     * @return true if the annotation is the required type or derived from it
     */
    public static boolean matchesAnnotation(SchemaType requiredType, SchemaType annotation) {
        if (requiredType == null) {
            return true;
        }
        // An annotation derived in two steps from the required type matches on the third pass.
        // Identity matches any type, but the fingerprint test applies only when the fingerprint is
        // not negative.
        for (SchemaType t = annotation; t != null; t = t.getBaseType()) {
            if (t == requiredType || (t.getFingerprint() >= 0 && t.getFingerprint() == requiredType.getFingerprint())) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Turns an xs:any element into a Wildcard particle: prepareAttributes checks the attribute names
 * and processContents, then getWildcard maps the namespace attribute to a namespace set and reads
 * the occurrence bounds.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Wildcard;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:any element: a wildcard, with its namespace constraint and processContents.
 */
public class XSDAny extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        checkAttributes("namespace", "processContents", "minOccurs", "maxOccurs", "id");
        String pc = att("processContents");
        // Only the three keywords pass; an absent processContents is allowed and later maps to the
        // same code as strict.
        if (pc != null && !pc.matches("strict|lax|skip")) {
            error("The value of @processContents must be strict, lax or skip");
        }
    }

    /**
     * Get the wildcard
     *
     * @return the wildcard, with its occurrence bounds
     * @throws SchemaException if the error listener gives up on an error
     */
    public Wildcard getWildcard() throws SchemaException {
        String ns = att("namespace");
        String tns = getTargetNamespace();
        Set<String> set = null;
        boolean negated = false;
        // ##other becomes the negated set {target namespace, ""}, so with target namespace urn:a,
        // names in urn:a or in no namespace are excluded.
        if (ns != null && ns.equals("##other")) {
            set = new HashSet<String>();
            set.add(tns);
            set.add("");
            negated = true;
        } else if (ns != null && !ns.equals("##any")) {
            set = new HashSet<String>();
            for (String token : ns.split("\\s+")) {
                set.add(token.equals("##targetNamespace") ? tns : token.equals("##local") ? "" : token);
            }
        }
        String pc = att("processContents");
        // lax maps to 2, skip to 4, and strict or an absent value to 1.
        Wildcard w = new Wildcard(set, negated, "lax".equals(pc) ? 2 : "skip".equals(pc) ? 4 : 1, getLocation());
        w.setMinOccurs(occursAtt("minOccurs"));
        w.setMaxOccurs(occursAtt("maxOccurs"));
        return w;
    }
}

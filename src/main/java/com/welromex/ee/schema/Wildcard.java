/*
 * Holds the namespace constraint and processContents mode of a wildcard particle; allows decides
 * whether a namespace matches from the set and the negated flag.
 */
package com.welromex.ee.schema;

import java.util.Set;

import net.sf.saxon.expr.parser.Location;

/**
 * A wildcard (xs:any or xs:anyAttribute): it matches names in an allowed set of namespaces (or in any namespace
 * outside an excluded set) and says how the matched items are validated: strict (1), lax (2) or skip (4).
 */
public class Wildcard extends Particle {

    private final Set<String> namespaces;
    private final boolean negated;
    private final int processContents;

    /**
     * Create a wildcard
     *
     * @param namespaces      the namespace URIs allowed ("" for no namespace), or, if negated, those excluded;
     *                        null means any namespace
     * @param negated         true if the set lists the namespaces that are not allowed
     * @param processContents 1 strict, 2 lax, 4 skip
     * @param location        where the wildcard was declared
     */
    public Wildcard(Set<String> namespaces, boolean negated, int processContents, Location location) {
        super(location);
        this.namespaces = namespaces;
        this.negated = negated;
        this.processContents = processContents;
    }

    /**
     * Test whether a name in this namespace is allowed by the wildcard
     *
     * @param uri the namespace URI, "" for no namespace
     * @return true if allowed
     */
    public boolean allows(String uri) {
        // With negated true the set lists exclusions: for the set {"urn:a"}, "urn:a" gives true !=
        // true, which is false, while "" gives false != true, which is true.
        return namespaces == null || namespaces.contains(uri) != negated;
    }

    public int getProcessContents() {
        return processContents;
    }

    public void fixup(SchemaCompiler compiler) {
    }
}

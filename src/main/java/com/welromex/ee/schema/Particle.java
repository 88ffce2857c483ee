/*
 * The common part of content-model particles: occurrence bounds, location, and a fixup each
 * subclass provides. Element particles override setTarget, which otherwise refuses the call. Group
 * particles widen matchesNothing.
 */
package com.welromex.ee.schema;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.type.SchemaException;

/**
 * A particle of a content model: a term (an element declaration, a model group or a wildcard) with the number of
 * times it may occur. A maxOccurs of -1 means unbounded.
 */
public abstract class Particle {

    /**
     * Both bounds default to 1, as for a particle written with neither minOccurs nor maxOccurs.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private final Location location;

    protected Particle(Location location) {
        this.location = location;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Set the maximum number of occurrences
     *
     * @param maxOccurs the maximum, or -1 for unbounded
     */
    public void setMaxOccurs(int maxOccurs) {
        // No check is made here that the maximum is at least minOccurs.
        this.maxOccurs = maxOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Set the term of the particle to an element declaration
     *
     * @param target the declaration
     * @throws UnsupportedOperationException unless this is an element particle
     */
    public void setTarget(ElementDecl target) {
        // The default throws; only a subclass whose term is an element declaration overrides it,
        // as ElementParticle does.
        throw new UnsupportedOperationException("The term of a " + getClass().getSimpleName() + " is not an element declaration");
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Resolve the references made by this particle and by the particles within it
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public abstract void fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Determine whether this particle matches nothing but the empty sequence (maxOccurs="0", or a group of
     * such particles)
     *
     * @return true if the particle can only be empty
     */
    public boolean matchesNothing() {
        // Only an explicit 0 counts: -1 (unbounded) and any positive maximum give false.
        return maxOccurs == 0;
    }
}

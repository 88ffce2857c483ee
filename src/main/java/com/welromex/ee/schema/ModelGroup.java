/*
 * Groups particles under one compositor and fixes them up together. The fixedUp flag lets a named
 * group be reached from many places, or from within itself, with each particle fixed up only once.
 */
package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * A model group: particles combined as a sequence, a choice or an all group.
 */
public class ModelGroup {

    /**
     * Compositor codes; the constructor does not check that the value passed is one of them.
     */
    public static final int SEQUENCE = 1;
    public static final int CHOICE = 2;
    public static final int ALL = 3;

    private final int compositor;
    private final List<Particle> particles = new ArrayList<Particle>();
    private boolean fixedUp = false;

    /**
     * Create a model group
     *
     * @param compositor one of SEQUENCE, CHOICE, ALL
     */
    public ModelGroup(int compositor) {
        this.compositor = compositor;
    }

    public int getCompositor() {
        return compositor;
    }

    public void addParticle(Particle particle) {
        particles.add(particle);
    }

    public List<Particle> getParticles() {
        return particles;
    }

    /**
     * Resolve the references in the group's particles. A named group may be used in many places, so this is done
     * once; a group that refers to itself is therefore not fixed up twice.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener gives up on an error
     */
    public void fixup(SchemaCompiler compiler) throws SchemaException {
        if (!fixedUp) {
            // Set before the loop, so that a particle which leads back to this group finds it
            // already marked and stops.
            fixedUp = true;
            for (Particle p : particles) {
                p.fixup(compiler);
            }
        }
    }
}

/*
 * A content-model particle whose term is a model group, set directly or found by name at fixup.
 * Fixup goes on into the group's particles. matchesNothing extends the base rule to groups whose
 * members can all only be empty.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * A particle whose term is a model group (sequence, choice or all), given directly or by reference to a named
 * model group (xs:group ref="..."), which is resolved at fixup.
 */
public class ModelGroupParticle extends Particle {

    /**
     * Set directly for an inline group, or filled in by fixup from targetName.
     */
    private ModelGroup target;
    private StructuredQName targetName;

    public ModelGroupParticle(EnterpriseConfiguration config, Location location) {
        super(location);
    }

    public void setTarget(ModelGroup target) {
        this.target = target;
    }

    /**
     * Make this particle a reference to the named model group
     *
     * @param name the name of the group
     */
    public void setTargetName(StructuredQName name) {
        this.targetName = name;
    }

    public ModelGroup getTarget() {
        return target;
    }

    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // A directly set group wins; the name is looked up only when no group is present.
        if (target == null && targetName != null) {
            target = compiler.getModelGroup(targetName);
            if (target == null) {
                compiler.error("The group " + targetName.getDisplayName() + " is referenced, but has not been declared",
                        getLocation());
                // The group stays null after the error; matchesNothing then counts the particle as
                // empty.
                return;
            }
        }
        if (target != null) {
            target.fixup(compiler);
        }
    }

    public boolean matchesNothing() {
        // True when maxOccurs is 0 or no group is known. Otherwise it is true only if every member
        // matches nothing: a group of two particles with maxOccurs 0 and 1 gives false. An empty
        // group gives true, since the loop finds no counterexample.
        if (super.matchesNothing() || target == null) {
            return true;
        }
        for (Particle p : target.getParticles()) {
            if (!p.matchesNothing()) {
                return false;
            }
        }
        return true;
    }
}

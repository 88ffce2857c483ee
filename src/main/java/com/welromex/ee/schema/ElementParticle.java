/*
 * A content-model particle whose term is an element declaration. The declaration is set directly
 * for a local element, or found by name through the compiler at fixup for a reference. Fixup then
 * fixes up the declaration itself, which guards against repeated work.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.SchemaException;

/**
 * A particle whose term is an element declaration: a local declaration, or a reference (ref="...") to a global
 * one, which is resolved at fixup.
 */
public class ElementParticle extends Particle {

    /**
     * Set directly for a local declaration, or filled in by fixup from targetName.
     */
    private ElementDecl target;
    private StructuredQName targetName;

    public ElementParticle(EnterpriseConfiguration config, Location location) {
        super(location);
    }

    @Override
    public void setTarget(ElementDecl target) {
        this.target = target;
    }

    /**
     * Make this particle a reference to the global element declaration of this name
     *
     * @param name the name of the referenced declaration
     */
    public void setTargetName(StructuredQName name) {
        this.targetName = name;
    }

    public ElementDecl getTarget() {
        return target;
    }

    public void fixup(SchemaCompiler compiler) throws SchemaException {
        // A directly set target wins; the name is only looked up when no target is present.
        if (target == null && targetName != null) {
            target = compiler.getElementDecl(targetName);
            if (target == null) {
                compiler.error("The element " + targetName.getDisplayName() + " is referenced, but has not been declared",
                        getLocation());
                // The target stays null and compilation goes on, so that further errors can still
                // be reported in the same run.
                return;
            }
        }
        if (target != null) {
            // Fixing up the declaration here is cheap on repeat, since ElementDecl returns at once
            // after its first fixup.
            target.fixup(compiler);
        }
    }
}

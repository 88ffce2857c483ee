/*
 * Turns xs:sequence, xs:choice and xs:all into model groups: getModelGroup collects one particle
 * per child, asking element, nested compositor, group reference and wildcard elements for theirs,
 * and getParticle wraps the group with occurrence bounds and checks them. A new group and particle
 * are built on every call.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;

import net.sf.saxon.type.SchemaException;

/**
 * An xs:sequence, xs:choice or xs:all element: a model group, with its occurrence bounds when used as a
 * particle.
 */
public class XSDCompositor extends SchemaElement {

    public void prepareAttributes() throws SchemaException {
        // Inside a named xs:group definition the compositor takes no occurrence attributes.
        if (getParent() instanceof XSDGroup) {
            checkAttributes("id");
        } else {
            checkAttributes("minOccurs", "maxOccurs", "id");
        }
    }

    /**
     * Get the model group
     *
     * @return a new model group with the particles of the children
     * @throws SchemaException if the error listener gives up on an error
     */
    public ModelGroup getModelGroup() throws SchemaException {
        boolean all = getLocalPart().equals("all");
        ModelGroup group = getLocalPart().equals("choice") ? new ChoiceModelGroup()
                : new ModelGroup(all ? ModelGroup.ALL : ModelGroup.SEQUENCE);
        for (SchemaElement c : getChildElements()) {
            Particle p;
            if (c instanceof XSDElement) {
                p = ((XSDElement) c).getParticle();
                // An element in xs:all with maxOccurs 2 or -1 is reported, but its particle is
                // still added.
                if (all && p.getMaxOccurs() != 0 && p.getMaxOccurs() != 1) {
                    c.error("An element in xs:all must have maxOccurs 0 or 1");
                }
            } else if (all) {
                notAllowed(c);
                continue;
            } else if (c instanceof XSDCompositor && !c.getLocalPart().equals("all")) {
                p = ((XSDCompositor) c).getParticle();
            } else if (c instanceof XSDGroup) {
                p = ((XSDGroup) c).getParticle();
            } else if (c instanceof XSDAny) {
                p = ((XSDAny) c).getWildcard();
            } else {
                notAllowed(c);
                continue;
            }
            group.addParticle(p);
        }
        return group;
    }

    /**
     * Get the particle for this model group
     *
     * @return the particle
     * @throws SchemaException if the error listener gives up on an error
     */
    public ModelGroupParticle getParticle() throws SchemaException {
        ModelGroupParticle p = new ModelGroupParticle(getConfiguration(), getLocation());
        p.setTarget(getModelGroup());
        p.setMinOccurs(occursAtt("minOccurs"));
        p.setMaxOccurs(occursAtt("maxOccurs"));
        // For xs:all only maxOccurs 1 is checked; the min/max comparison runs for other
        // compositors, and maxOccurs -1 skips it, so minOccurs 3 with maxOccurs 2 is reported but
        // minOccurs 3 with -1 is not.
        if (getLocalPart().equals("all") && p.getMaxOccurs() != 1) {
            error("xs:all must have maxOccurs 1");
        } else if (p.getMaxOccurs() != -1 && p.getMinOccurs() > p.getMaxOccurs()) {
            error("minOccurs must not be greater than maxOccurs");
        }
        return p;
    }
}

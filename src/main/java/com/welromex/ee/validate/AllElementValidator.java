/*
 * Validates the children of an element whose type is an xs:all group. For each child it searches
 * the group's element particles by name, counts the matches, and passes the child to a validator
 * for that declaration. It reports a second occurrence, an undeclared element, or text in
 * element-only content. At the end of the element it reports each declaration still below its
 * minOccurs, unless the element is nil, or the group is optional and no child appeared.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.UserComplexType;

import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * The validator for content defined by xs:all: the declared elements may come in any order, each at most once
 * (maxOccurs 1), and those with minOccurs 1 must all be present, unless the all group itself is optional and the
 * element has no children.
 */
public class AllElementValidator extends TypedContentValidator {

    /**
     * These are the particles of the all group, assumed to be element particles. They are indexed
     * in parallel with counts.
     */
    private final List<Particle> particles;
    /**
     * True when the all group itself has minOccurs 0, so an element with no children is complete.
     */
    private final boolean optional;
    /**
     * counts[i] is how many children so far matched particles.get(i).
     */
    private final int[] counts;
    /**
     * Set by the first child of any name, even an undeclared or skipped one.
     */
    private boolean anyChild;

    public AllElementValidator(UserComplexType type, Receiver next) {
        super(type, next);
        // The type's particle is taken to be a model group particle; any other kind fails the
        // cast.
        ModelGroupParticle group = (ModelGroupParticle) type.getParticle();
        particles = group.getTarget().getParticles();
        optional = group.getMinOccurs() == 0;
        counts = new int[particles.size()];
    }

    public SchemaType getSchemaType() {
        return complexType;
    }

    protected void startChild(StructuredQName name, Location location) throws XPathException {
        anyChild = true;
        for (int i = 0; i < particles.size(); i++) {
            ElementDecl decl = ((ElementParticle) particles.get(i)).getTarget();
            // A particle whose declaration is null never matches a name.
            if (decl != null && decl.getComponentName().equals(name)) {
                // The count is raised before the test. With maxOccurs 1, a second occurrence makes
                // it 2, which exceeds 1, so that child is reported.
                if (++counts[i] > particles.get(i).getMaxOccurs()) {
                    reportValidationError("In the content of " + getContainingElementName() + ", the element "
                            + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " appears more than once", location);
                    // If reporting does not end validation, the repeated child is skipped rather
                    // than validated.
                    skipChild();
                } else {
                    makeChildValidator(decl, name, location, 1);
                }
                // The first particle with the name takes the child, and later particles are not
                // searched.
                return;
            }
        }
        // No particle declares this name.
        reportValidationError("In the content of " + getContainingElementName() + ", the element "
                + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed", location);
        skipChild();
    }

    protected void checkText(CharSequence chars, Location location) throws XPathException {
        // Whitespace-only text is allowed even in element-only content.
        if (!complexType.isMixedContent() && !chars.toString().trim().isEmpty()) {
            reportValidationError("The " + getContainingElementName() + " has element-only content, so text is not allowed",
                    location);
        }
    }

    public void endElement() throws XPathException {
        // Nil elements are not checked. An element with no children is also accepted when the
        // group is optional. For example, with minOccurs 0 on the group and no children, anyChild
        // is false and optional is true, so nothing is reported.
        if (!nil && (anyChild || !optional)) {
            for (int i = 0; i < particles.size(); i++) {
                ElementDecl decl = ((ElementParticle) particles.get(i)).getTarget();
                // Each declaration still below its minOccurs is reported separately, at the
                // location of the containing element.
                if (counts[i] < particles.get(i).getMinOccurs() && decl != null) {
                    reportValidationError("The content of " + getContainingElementName() + " is incomplete: the element "
                            + Err.wrap(decl.getComponentName().getDisplayName(), Err.ELEMENT) + " is missing",
                            getContainingElementLocationId());
                }
            }
        }
        // The end event is passed on whether or not errors were reported.
        nextReceiver.endElement();
    }
}

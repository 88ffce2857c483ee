/*
 * Runs the child element names of one element through the automaton of its content model. Each
 * child start tag advances the shared position set and yields the particle that decides how the
 * child is validated. Text is checked only for types that are not mixed. At the end tag, the
 * position set must have reached a final state. The broken flag links these steps: after the first
 * misplaced child, no further content errors are reported for this element, and that includes the
 * incomplete-content check.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ContentModelAutomaton;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.BitSet;
import java.util.Set;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * The validator for element-only or mixed content: the sequence of child elements is run through the automaton
 * of the type's content model. A child that matches an element declaration is validated strictly against it; one
 * that matches a wildcard is validated as the wildcard's processContents says; one that matches nothing is
 * reported (with what was expected) and skipped. At the end tag the content must be complete. Only the first
 * error in the content of an element is reported.
 */
public class ComplexContentValidator extends TypedContentValidator {

    private final ContentModelAutomaton automaton;
    /**
     * The automaton states reached so far. It starts as the initial states and is the only state
     * carried from one child to the next.
     */
    private final BitSet position;
    private boolean broken;

    public ComplexContentValidator(ElementDecl decl, UserComplexType type, Receiver next) {
        super(type, next);
        automaton = type.getAutomaton();
        position = automaton.getInitialStates();
    }

    public SchemaType getSchemaType() {
        return complexType;
    }

    private String expected() {
        Set<String> names = automaton.getExpected(position);
        return names.isEmpty() ? "no further element" : String.join(", ", names);
    }

    protected void startChild(StructuredQName name, Location location) throws XPathException {
        // Computed before the step, so the message lists what was acceptable where the child
        // appeared, not what is acceptable after it.
        String expected = expected();
        Particle p = automaton.step(position, name);
        if (p instanceof ElementParticle) {
            makeChildValidator(((ElementParticle) p).getTarget(), name, location, 1);
        } else if (p instanceof Wildcard) {
            int processContents = ((Wildcard) p).getProcessContents();
            // When processContents is 4, no declaration is looked up and the child validator gets
            // null; otherwise the global declaration of the child's name, if there is one, is
            // used.
            ElementDecl decl = processContents == 4 ? null : getConfiguration().getElementDeclaration(name);
            makeChildValidator(decl, name, location, processContents);
        } else {
            // After the first error in the content, later children that do not fit are skipped without
            // further messages, so that one misplaced element gives one error.
            if (!broken) {
                reportValidationError("In the content of " + getContainingElementName() + ", the element "
                        + Err.wrap(name.getDisplayName(), Err.ELEMENT) + " is not allowed here. Expected: " + expected, location);
                broken = true;
            }
            skipChild();
        }
    }

    protected void checkText(CharSequence chars, Location location) throws XPathException {
        // Whitespace-only text, such as a newline plus indentation, is allowed even in
        // element-only content. Each chunk of text is checked and reported on its own.
        if (!complexType.isMixedContent() && !chars.toString().trim().isEmpty()) {
            reportValidationError("The " + getContainingElementName() + " has element-only content, so text is not allowed",
                    location);
        }
    }

    public void endElement() throws XPathException {
        // A nil element has no content to complete, and a broken content model has already been
        // reported once.
        if (!nil && !broken && !automaton.isFinal(position)) {
            reportValidationError("The content of " + getContainingElementName() + " is incomplete. Expected: "
                    + expected(), getContainingElementLocationId());
        }
        nextReceiver.endElement();
    }
}

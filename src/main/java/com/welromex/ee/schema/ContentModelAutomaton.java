/*
 * Compiles a particle tree into a state graph and runs it over child element names. Construction
 * fixes start and accept. getInitialStates gives the starting position, step advances it in place
 * for each child, isFinal tells whether the content may end there, and getExpected lists
 * candidates for messages. Positions are BitSets of state numbers, always closed under empty
 * moves.
 */
package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.om.StructuredQName;

/**
 * A finite automaton (non-deterministic, with empty moves) that recognizes the sequences of child elements a
 * content model allows. It is built from the particles: each element particle or wildcard is a transition, a
 * sequence chains its particles, a choice joins them side by side, and occurrence bounds repeat a particle
 * (minOccurs copies, then maxOccurs-minOccurs optional copies, or a loop for unbounded). A set of states is the
 * position reached so far; validation moves it on with each child element.
 */
public class ContentModelAutomaton {

    /**
     * Caps the graph, because repetition copies states; e.g. maxOccurs="30000" on one element
     * needs over 30000 states and is refused.
     */
    private static final int MAX_STATES = 20000;

    /**
     * terms and targets run parallel per state: the i-th particle of state s labels a move to the
     * i-th target of s.
     */
    private final List<List<Particle>> terms = new ArrayList<List<Particle>>();
    private final List<List<Integer>> targets = new ArrayList<List<Integer>>();
    private final List<List<Integer>> emptyMoves = new ArrayList<List<Integer>>();
    private final int start;
    private final int accept;

    /**
     * Build the automaton for a content model
     *
     * @param particle the content model, or null for none (only empty content is accepted)
     * @throws IllegalStateException if the automaton would be too large
     */
    public ContentModelAutomaton(Particle particle) {
        start = newState();
        // A null content model makes start the accepting state, so only an empty child sequence is
        // accepted.
        accept = particle == null ? start : build(particle, start);
    }

    private int newState() {
        if (terms.size() >= MAX_STATES) {
            throw new IllegalStateException("more than " + MAX_STATES + " states are needed");
        }
        terms.add(new ArrayList<Particle>());
        targets.add(new ArrayList<Integer>());
        emptyMoves.add(new ArrayList<Integer>());
        return terms.size() - 1;
    }

    private int build(Particle p, int in) {
        int cur = in;
        // The mandatory copies are chained; e.g. minOccurs=2 builds the term twice in a row.
        for (int i = 0; i < p.getMinOccurs(); i++) {
            cur = term(p, cur);
        }
        if (p.getMaxOccurs() == -1) {
            // Unbounded case: an empty move enters the loop state, one copy runs from it and
            // returns to it, and the loop state itself is the exit.
            int loop = newState();
            emptyMoves.get(cur).add(loop);
            int after = term(p, loop);
            emptyMoves.get(after).add(loop);
            return loop;
        }
        int end = newState();
        // Bounded case: an empty move reaches end after the mandatory copies and after each
        // optional copy; e.g. min 1 and max 3 give exits after one, two or three copies.
        emptyMoves.get(cur).add(end);
        for (int i = p.getMinOccurs(); i < p.getMaxOccurs(); i++) {
            cur = term(p, cur);
            emptyMoves.get(cur).add(end);
        }
        return end;
    }

    private int term(Particle p, int in) {
        if (p instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle) p).getTarget();
            if (group == null) {
                // An unresolved group adds no state and acts as empty content.
                return in;
            }
            if (group.getCompositor() == ModelGroup.CHOICE) {
                int out = newState();
                for (Particle q : group.getParticles()) {
                    // Every alternative starts from the same state and ends with an empty move to
                    // the shared exit.
                    emptyMoves.get(build(q, in)).add(out);
                }
                return out;
            }
            // Any compositor other than CHOICE is treated as a sequence, chaining its particles.
            int cur = in;
            for (Particle q : group.getParticles()) {
                cur = build(q, cur);
            }
            return cur;
        }
        int s = newState();
        terms.get(in).add(p);
        targets.get(in).add(s);
        return s;
    }

    private BitSet closure(BitSet states) {
        // Runs a worklist search over empty moves. The result set marks states already reached,
        // which stops the search from cycling through unbounded loops. The input is cloned, not
        // changed.
        BitSet result = (BitSet) states.clone();
        List<Integer> work = new ArrayList<Integer>();
        states.stream().forEach(work::add);
        while (!work.isEmpty()) {
            int s = work.remove(work.size() - 1);
            for (int t : emptyMoves.get(s)) {
                if (!result.get(t)) {
                    result.set(t);
                    work.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Get the position before any child element
     *
     * @return the initial set of states
     */
    public BitSet getInitialStates() {
        BitSet b = new BitSet();
        b.set(start);
        return closure(b);
    }

    /**
     * Test whether a particle matches an element name
     *
     * @param p    an element particle or wildcard
     * @param name the element name
     * @return true if it matches
     */
    public static boolean matches(Particle p, StructuredQName name) {
        if (p instanceof Wildcard) {
            return ((Wildcard) p).allows(name.getURI());
        }
        // Every particle that is not a Wildcard is cast to ElementParticle, and one whose
        // declaration is unresolved never matches; wildcards are tested on namespace only.
        ElementDecl decl = ((ElementParticle) p).getTarget();
        return decl != null && decl.getComponentName().equals(name);
    }

    /**
     * Move on over a child element
     *
     * @param states the current position; replaced by the new one if the element is allowed
     * @param name   the name of the child element
     * @return the particle (element particle or wildcard) that matched the element, or null if it is not allowed
     * here (the position is then unchanged)
     */
    public Particle step(BitSet states, StructuredQName name) {
        Particle matched = null;
        BitSet next = new BitSet();
        for (int s = states.nextSetBit(0); s >= 0; s = states.nextSetBit(s + 1)) {
            List<Particle> out = terms.get(s);
            for (int i = 0; i < out.size(); i++) {
                Particle p = out.get(i);
                // an element particle wins over a wildcard that also matches
                if (matches(p, name) && (matched == null || matched instanceof Wildcard && p instanceof ElementParticle
                        || sameTerm(matched, p))) {
                    // Replacing a wildcard match with an element particle drops the wildcard's
                    // targets; e.g. when a wildcard and an element particle for e both match e,
                    // only e's target is kept. An element particle with a different declaration
                    // found after the first is ignored.
                    if (matched != null && !sameTerm(matched, p)) {
                        next.clear();
                    }
                    matched = p;
                    next.set(targets.get(s).get(i));
                }
            }
        }
        // When nothing matched, states keeps its old value and null is returned, so the caller can
        // report against the unchanged position.
        if (matched != null) {
            states.clear();
            states.or(closure(next));
        }
        return matched;
    }

    private static boolean sameTerm(Particle a, Particle b) {
        if (a instanceof ElementParticle && b instanceof ElementParticle) {
            // Element particles count as the same when they share a declaration object; wildcards
            // count as the same only when they are the same object.
            return ((ElementParticle) a).getTarget() == ((ElementParticle) b).getTarget();
        }
        return a == b;
    }

    /**
     * Test whether the content may end at this position
     *
     * @param states the position
     * @return true if it may
     */
    public boolean isFinal(BitSet states) {
        // Because positions are closed, a content model that may be empty is already final at its
        // initial position.
        return states.get(accept);
    }

    /**
     * List what could come next, for error messages
     *
     * @param states the position
     * @return element names (display names) and wildcard descriptions
     */
    public Set<String> getExpected(BitSet states) {
        // Keeps insertion order with no duplicates: "any element" appears once however many
        // wildcards apply, and unresolved element particles are left out.
        Set<String> names = new LinkedHashSet<String>();
        for (int s = states.nextSetBit(0); s >= 0; s = states.nextSetBit(s + 1)) {
            for (Particle p : terms.get(s)) {
                if (p instanceof Wildcard) {
                    names.add("any element");
                } else if (((ElementParticle) p).getTarget() != null) {
                    names.add(((ElementParticle) p).getTarget().getComponentName().getDisplayName());
                }
            }
        }
        return names;
    }
}

/*
 * Lists the five streamability postures. It also holds two rules used by the analysis: which
 * postures deliver nodes incrementally, and how the postures of alternative branches merge into
 * one.
 */
package com.welromex.ee.stream;

import java.util.EnumSet;
import java.util.Set;

/**
 * The posture of an expression in the XSLT 3.0 streamability analysis: how the nodes it delivers
 * relate to the streamed input.
 */
public enum Posture {
    GROUNDED, CLIMBING, STRIDING, CRAWLING, ROAMING;

    /**
     * True for the postures whose nodes arrive one after another as the input is read (striding
     * and crawling), so that they can be handed on as they come.
     */
    public boolean isIncremental() {
        return this == STRIDING || this == CRAWLING;
    }

    /**
     * The posture of an expression that delivers the result of one of several branches: grounded
     * branches add nothing; branches of one posture keep it; striding and crawling together are
     * crawling; any other mixture is roaming.
     */
    public static Posture combinedPosture(Set<Posture> postures) {
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so an empty input
        // becomes an empty EnumSet instead. The copy also keeps the caller's set unchanged by the
        // remove below.
        Set<Posture> rest = postures.isEmpty() ? EnumSet.noneOf(Posture.class) : EnumSet.copyOf(postures);
        rest.remove(GROUNDED);
        if (rest.isEmpty()) {
            return GROUNDED;
        } else if (rest.size() == 1) {
            return rest.iterator().next();
        } else if (EnumSet.of(STRIDING, CRAWLING).containsAll(rest)) {
            return CRAWLING;
        } else {
            return ROAMING;
        }
    }
}

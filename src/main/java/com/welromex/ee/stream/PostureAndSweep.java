/*
 * Pairs a Posture with a Sweep as one immutable result, so analysis methods can return both values
 * together.
 */
package com.welromex.ee.stream;

/**
 * The result of streamability analysis of an expression: its posture and its sweep.
 */
public class PostureAndSweep {

    /**
     * Shared results for the two most common outcomes, so callers need not allocate new ones.
     */
    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS =
            new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);

    public static final PostureAndSweep ROAMING_AND_FREE_RANGING =
            new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);

    private final Posture posture;
    private final Sweep sweep;

    public PostureAndSweep(Posture posture, Sweep sweep) {
        this.posture = posture;
        this.sweep = sweep;
    }

    public Posture getPosture() {
        return posture;
    }

    public Sweep getSweep() {
        return sweep;
    }
}

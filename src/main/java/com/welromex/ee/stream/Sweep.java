/*
 * Orders the sweeps from least to most movement through the input.
 */
package com.welromex.ee.stream;

/**
 * The sweep of an expression in the XSLT 3.0 streamability analysis: how far it moves through the
 * streamed input, in increasing order.
 */
public enum Sweep {
    MOTIONLESS, CONSUMING, FREE_RANGING;

    /** The wider of two sweeps. */
    public static Sweep wider(Sweep a, Sweep b) {
        // Relies on declaration order; reordering the constants would change every result.
        return a.compareTo(b) >= 0 ? a : b;
    }
}

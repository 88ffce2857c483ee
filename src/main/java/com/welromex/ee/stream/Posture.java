package com.welromex.ee.stream;

/**
 * The posture of an expression in the XSLT 3.0 streamability analysis: how the nodes it delivers
 * relate to the streamed input.
 */
public enum Posture {
    GROUNDED, CLIMBING, STRIDING, CRAWLING, ROAMING
}

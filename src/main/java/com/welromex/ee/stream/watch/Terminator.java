package com.welromex.ee.stream.watch;

/**
 * Handed to each watch and feed as it opens: the token of the streamed pass it takes part in.
 */
public class Terminator {
}

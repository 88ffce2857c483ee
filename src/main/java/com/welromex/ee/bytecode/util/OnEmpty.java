/*
 * Generates, through the given Generator, the value pushed in place of a primitive when an
 * expression yields nothing.
 */
package com.welromex.ee.bytecode.util;

/**
 * What generated code leaves on the stack, in place of a primitive value, when an expression is empty.
 */
public interface OnEmpty {

    void generate(Generator gen);
}

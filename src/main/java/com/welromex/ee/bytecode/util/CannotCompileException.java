/*
 * A checked exception signalling that code generation failed; compileToByteCode catches it and
 * returns the expression uncompiled.
 */
package com.welromex.ee.bytecode.util;

/**
 * Thrown when an expression cannot be compiled to byte code; the expression is then left to the interpreter.
 */
public class CannotCompileException extends Exception {

    public CannotCompileException() {
    }

    public CannotCompileException(String message) {
        super(message);
    }
}

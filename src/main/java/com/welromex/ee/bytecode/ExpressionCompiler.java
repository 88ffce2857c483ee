package com.welromex.ee.bytecode;

/**
 * The compiler of one kind of expression to byte code.
 */
public abstract class ExpressionCompiler {
}

package com.welromex.ee.bytecode;

/**
 * The compiler of an expression that is not compiled to byte code: the generated code hands the
 * expression on to the interpreter.
 */
public class InterpretedExpressionCompiler extends ExpressionCompiler {
}

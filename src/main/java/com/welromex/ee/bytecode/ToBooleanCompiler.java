/*
 * Base class for compilers that can produce only a primitive boolean. Requests for an item or an
 * iterator throw CannotCompileException, so where such a value is needed, compileToByteCode
 * returns the expression uncompiled.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * The compiler of an expression whose value is a boolean, generated as a primitive boolean on the stack.
 * No value of another form is generated from it.
 */
public abstract class ToBooleanCompiler extends ExpressionCompiler {

    public abstract void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException;

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        throw new CannotCompileException();
    }

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        throw new CannotCompileException();
    }
}

/*
 * Derives item code from a subclass's iterator code. The item is the first one the iterator
 * returns, or null when it is empty, and any later items are never read.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;

/**
 * The compiler of an expression that is evaluated as an iterator: its item is the iterator's first.
 */
public abstract class ToIteratorCompiler extends ExpressionCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileToIterator(compiler, expression);
        compiler.getCurrentGenerator().invokeInstanceMethod(SequenceIterator.class, "next");
    }
}

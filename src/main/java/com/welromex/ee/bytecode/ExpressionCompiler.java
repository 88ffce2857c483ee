/*
 * Defines how one kind of expression is turned into JVM byte code, plus static helpers that such
 * compilers share. A subclass emits instructions through the CompilerService, whose current
 * generator receives them. The two abstract methods differ in what they leave on the operand
 * stack: a single Item or a SequenceIterator. The helpers add debug notes, line numbers and class
 * constants, and verify a finished class when debugging is on.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;

import net.sf.saxon.expr.Expression;

/**
 * The compiler of one kind of expression to byte code.
 */
public abstract class ExpressionCompiler {

    /**
     * Generate code that leaves the expression's value on the stack as one Item, or null if it is empty
     */
    public abstract void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Generate code that leaves a SequenceIterator over the expression's value on the stack
     */
    public abstract void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * Mark the code that follows with a note, written into the byte code (as a string pushed and popped)
     * when byte code is being debugged
     */
    public static void visitAnnotation(CompilerService compiler, String note) {
        // The push and pop cancel out and leave the operand stack as it was, so the note is
        // visible only in the class's constant pool and disassembly.
        if (compiler.isDebugByteCode()) {
            compiler.getCurrentGenerator().push(note);
            compiler.getCurrentGenerator().pop();
        }
    }

    /**
     * Give the code that follows the expression's line number in the source
     */
    public static void visitLineNumber(CompilerService compiler, Generator ga, Expression expression) {
        int line = expression.getLocation().getLineNumber();
        // A line of zero or below means the location has no line, so no line number entry is
        // written.
        if (line > 0) {
            // The label marks the current position, so the line number applies to the instructions
            // emitted after this call.
            Label here = ga.mark();
            ga.visitLineNumber(line, here);
        }
    }

    /**
     * Generate code that pushes an object of the compile-time world, held as a constant of the generated class
     */
    public static void allocateStatic(CompilerService compiler, Object value) {
        // How the constant is stored in the class and loaded at run time is left to the compiler
        // service.
        compiler.generateConstant(value);
    }

    /**
     * When byte code is being debugged, have the Java VM verify a generated class before it is used
     *
     * @param label what the class was generated for, named in the error
     */
    public static void verify(ClassWriter cw, String label, boolean debug) throws CannotCompileException {
        // The class bytes are produced only when debugging, so normal compilation pays nothing for
        // this check.
        if (debug) {
            CompilerService.verify(cw.toByteArray(), label);
        }
    }
}

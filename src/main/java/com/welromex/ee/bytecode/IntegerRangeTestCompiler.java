package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.expr.Expression;

/**
 * Compile a IntegerRangeTest
 */
public class IntegerRangeTestCompiler extends ToBooleanCompiler {

    /**
     * Compile code to set a boolean result corresponding to the value of this expression.
     * This is not currently supported and always throws an UnsupportedOperationException.
     *
     * @param compiler the compiler to use
     * @param expression the expression being compiled
     * @throws CannotCompileException if compilation is not possible
     */

    public void compileToBoolean(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        // This is an unchecked exception, not a CannotCompileException, so it passes any handler
        // that catches only that type.
        throw new UnsupportedOperationException("IntegerRangeTest compiler needs updating to handle the fact that the val operand is now a sequence and contains values of any type");
    }



}

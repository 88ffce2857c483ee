/*
 * Generates code that hands the whole expression to the interpreter. The expression object is
 * loaded, cast to Expression and given the dynamic context, so its own evaluateItem or iterate
 * runs at evaluation time and none of its subexpressions are compiled.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * The compiler of an expression that is not compiled to byte code: the generated code hands the
 * expression on to the interpreter.
 */
public class InterpretedExpressionCompiler extends ExpressionCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) {
        interpret(compiler, expression, "evaluateItem");
    }

    public void compileToIterator(CompilerService compiler, Expression expression) {
        interpret(compiler, expression, "iterate");
    }

    private static void interpret(CompilerService compiler, Expression expression, String method) {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "interpreted " + expression.getExpressionName());
        allocateStatic(compiler, expression);
        ga.checkClass(Expression.class);
        compiler.generateGetContext();
        // The method name must match a public Expression method that takes only an XPathContext;
        // otherwise Generator throws IllegalArgumentException while the code is being generated.
        ga.invokeInstanceMethod(Expression.class, method, XPathContext.class);
    }
}

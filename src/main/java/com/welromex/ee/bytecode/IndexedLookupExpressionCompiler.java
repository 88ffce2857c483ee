/*
 * Generates code that answers whether any item of a variable's value matches the lookup values,
 * using an index over that value. At run time the variable is evaluated, and if its value is not
 * yet an IndexedValue, one is built from it. When the variable is a function parameter, the built
 * index is written back into the parameter's slot, so later lookups in the same call reuse it. The
 * result is a BooleanValue that is true when findItems returns at least one item.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.optim.IndexedLookupExpression;
import com.welromex.ee.optim.IndexedValue;

import org.objectweb.asm.Label;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * Compile an IndexedLookupExpression: the base variable's value is made an IndexedValue (kept in the variable's
 * slot where the variable is a function parameter), and the compiled lookup values are found through its index.
 */
public class IndexedLookupExpressionCompiler extends ToItemCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        IndexedLookupExpression exp = (IndexedLookupExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        visitAnnotation(compiler, "IndexedLookupExpressionCompiler");
        Label indexed = ga.newLabel();
        Label notFound = ga.newLabel();
        Label end = ga.newLabel();

        // The variable reference is pushed and evaluated against the dynamic context. Its value
        // goes into a temporary local because it is tested and may then be replaced.
        allocateStatic(compiler, exp.getBase());
        ga.checkClass(VariableReference.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(VariableReference.class, "evaluateVariable", XPathContext.class);
        int base = mi.allocateLocal(Sequence.class);
        ga.storeLocal(base);
        ga.loadLocal(base);
        ga.instanceOf(org.objectweb.asm.Type.getType(IndexedValue.class));
        // If the value is already indexed, this jumps with an empty stack straight to the lookup
        // and skips building the index.
        ga.ifZCmp(Generator.NE, indexed);
        // The new, dup and constructor sequence leaves one initialised IndexedValue, built over an
        // iterator of the original value, and this replaces the original in the local.
        ga.newInstance(IndexedValue.class);
        ga.dup();
        ga.loadLocal(base);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        ga.invokeConstructor(IndexedValue.class, SequenceIterator.class);
        ga.storeLocal(base);
        // This is decided at compile time. Only a parameter binding gets the write-back, so for
        // any other binding the index is rebuilt on every evaluation.
        if (exp.getBase().getBinding() instanceof UserFunctionParameter) {
            compiler.generateGetContext();
            // The index is stored in the parameter's slot of the dynamic context, so the
            // instanceOf test above succeeds on the next evaluation with that context.
            ga.push(((UserFunctionParameter) exp.getBase().getBinding()).getLocalSlotNumber());
            ga.loadLocal(base);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }

        ga.mark(indexed);
        ga.loadLocal(base);
        ga.checkClass(IndexedValue.class);
        // The value is already on the stack, so the slot is released before the lookup is
        // compiled, and the lookup's code may reuse it.
        mi.releaseLocal(base);
        allocateStatic(compiler, exp.getUseExpression());
        ga.checkClass(Expression.class);
        compiler.compileToIterator(exp.getLookup());
        ga.push(true);
        ga.push(true);
        // provideContext takes the comparer and the context, and its result, not the stored
        // comparer, is the comparer argument given to findItems.
        allocateStatic(compiler, exp.getAtomicComparer());
        ga.checkClass(AtomicComparer.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(IndexedValue.class, "findItems", Expression.class, SequenceIterator.class,
                boolean.class, boolean.class, AtomicComparer.class, XPathContext.class);
        // Only the first match is fetched, because one item settles existence: three matches and
        // one match both give true.
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // Both branches leave one int on the stack at end, and BooleanValue.get turns it into the
        // boolean item.
        ga.ifNull(notFound);
        ga.push(true);
        ga.goTo(end);
        ga.mark(notFound);
        ga.push(false);
        ga.mark(end);
        ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
    }
}

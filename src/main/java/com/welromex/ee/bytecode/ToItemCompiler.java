/*
 * Derives iterator code from a subclass's item code, so subclasses need to implement only
 * compileToItem.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * The compiler of an expression whose value is at most one item: the iterator is made from that item.
 */
public abstract class ToItemCompiler extends ExpressionCompiler {

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        LabelInfo notNull = mi.newLabel("notNullItem");
        LabelInfo end = mi.newLabel("endItemIterator");
        compileToItem(compiler, expression);
        // The item is duplicated because ifNonNull consumes the copy it tests. The null path pops
        // its copy and pushes the shared empty iterator, and the non-null path calls iterate on
        // the remaining copy, so both reach end with exactly one iterator on the stack.
        ga.dup();
        ga.ifNonNull(notNull.label());
        ga.pop();
        ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        ga.goTo(end);
        mi.placeLabel(notNull);
        ga.invokeInstanceMethod(Item.class, "iterate");
        mi.placeLabel(end);
    }
}

/*
 * Generates code for a multiway choice on one atomic value. At compile time each entry of the case
 * map gets a number in iteration order, and its action is kept at that index. At run time the
 * subject's comparison key is looked up to get the number, and a table switch jumps to that
 * action's code. An empty subject, or a key with no entry, runs the otherwise action, and every
 * path leaves one item on the stack.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.optim.SwitchExpression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Label;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;

/**
 * Compile a SwitchExpression: the subject's key is looked up in a table of case numbers, and a table switch on the
 * number runs the compiled code of that case's action, or of the default action.
 */
public class SwitchExpressionCompiler extends ToItemCompiler {

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        SwitchExpression exp = (SwitchExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SwitchExpressionCompiler");

        Map<AtomicMatchKey, Integer> caseNumbers = new HashMap<AtomicMatchKey, Integer>();
        List<Expression> actions = new ArrayList<Expression>();
        // Numbers and actions are assigned together, so a value i in caseNumbers always indexes
        // actions[i]; with three cases the numbers are 0, 1 and 2.
        for (Map.Entry<AtomicMatchKey, Operand> entry : exp.getCaseMap().entrySet()) {
            caseNumbers.put(entry.getKey(), actions.size());
            actions.add(entry.getValue().getChildExpression());
        }
        Label otherwise = ga.newLabel();
        Label found = ga.newLabel();
        Label end = ga.newLabel();

        compiler.compileToItem(exp.getSubjectExpression());
        int subject = mi.allocateLocal(Item.class);
        ga.storeLocal(subject);
        ga.loadLocal(subject);
        // An empty subject gives null here, which jumps to the default with nothing left on the
        // stack.
        ga.ifNull(otherwise);
        // caseNumbers.get(subject.getXPathComparable(false, collation, context.getImplicitTimezone()))
        allocateStatic(compiler, caseNumbers);
        ga.loadLocal(subject);
        // A non-null subject is treated as atomic, since the cast would throw ClassCastException
        // for any other item.
        ga.checkClass(AtomicValue.class);
        ga.push(false);
        allocateStatic(compiler, exp.getCollation());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getImplicitTimezone");
        ga.invokeInstanceMethod(AtomicValue.class, "getXPathComparable", boolean.class, StringCollator.class, int.class);
        ga.invokeInstanceMethod(Map.class, "get", Object.class);
        mi.releaseLocal(subject);
        // The get result is duplicated because ifNonNull consumes the copy it tests. On a miss the
        // spare copy is popped, so the default is reached with an empty stack, just as on the
        // null-subject path.
        ga.dup();
        ga.ifNonNull(found);
        ga.pop();
        ga.goTo(otherwise);

        ga.mark(found);
        ga.checkClass(Integer.class);
        ga.invokeInstanceMethod(Integer.class, "intValue");
        Label[] cases = new Label[actions.size()];
        for (int i = 0; i < cases.length; i++) {
            cases[i] = ga.newLabel();
        }
        if (cases.length > 0) {
            // The switch keys run from 0 to n-1, matching the numbers given above, so a found
            // value of 1 jumps to cases[1]; a value outside that range goes to otherwise.
            ga.visitTableSwitchInsn(0, cases.length - 1, otherwise, cases);
        } else {
            // With no cases the number is discarded, and control falls through to the default
            // code.
            ga.pop();
        }
        for (int i = 0; i < cases.length; i++) {
            ga.mark(cases[i]);
            compiler.compileToItem(actions.get(i));
            // Every action jumps past the default, so exactly one branch's item reaches end.
            ga.goTo(end);
        }
        ga.mark(otherwise);
        compiler.compileToItem(exp.getOtherwiseExpression());
        ga.mark(end);
    }
}

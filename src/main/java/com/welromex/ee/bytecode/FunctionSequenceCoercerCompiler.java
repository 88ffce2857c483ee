package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledItemMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.functions.hof.CoercedFunction;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.UType;

/**
 * Compile a FunctionSequenceCoercer
 */
public class FunctionSequenceCoercerCompiler extends ToIteratorCompiler {

    /**
     * Compile code to return a SequenceIterator corresponding to the value of this expression
     *
     * @param compiler the CompilerService
     * @param expression the expression to be compiled
     * @throws CannotCompileException if unable to compile
     */

    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer) expression;
        Expression operand = functionCoercer.getBaseExpression();
        // The generated mapping-function class is cached against the expression, so it is
        // generated once and reused whenever the same expression is compiled again.
        Class itemMappingFunction = compiler.getCompiledClass(expression);
        if (itemMappingFunction == null) {
            itemMappingFunction = generateMappingFunction(compiler, functionCoercer);
            compiler.setCompiledClass(expression, itemMappingFunction);
        }

        // Builds new ItemMappingIterator(baseIterator, mappingFunction, true); the dup keeps a
        // reference under the constructor arguments, so the initialised iterator is left on the
        // stack.
        ga.newInstance(ItemMappingIterator.class);
        ga.dup();
        compiler.compileToIterator(operand);

        ExpressionCompiler.allocateStatic(compiler, itemMappingFunction);
        // A fresh mapping-function instance is made by reflection on every evaluation, which
        // relies on the public no-argument constructor generated in generateMappingFunction.
        ga.invokeInstanceMethod(Class.class, "newInstance");
        ga.checkCast(Type.getType(CompiledItemMappingFunction.class));
        ga.push(true);
        ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class,
                             ItemMappingFunction.class, boolean.class);
    }

    @Override
     public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
         Generator ga = compiler.getCurrentGenerator();
         GeneratedMethodInfo mi = compiler.getCurrentMethod();
         LabelInfo end = mi.newLabel("endCoercer");
         FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer) expression;
         Expression operand = functionCoercer.getBaseExpression();

         compiler.compileToItem(operand);
         // An empty operand arrives as null and is left on the stack as the result.
         ga.dup();
         ga.ifNull(end.label());

         ga.dup();
         LabelInfo isFunctionLab = mi.newLabel("isFunctionLab");
         ga.ifInstance(Function.class, isFunctionLab);
         // For a non-function item, the swaps turn [item] into role, required type and the item's
         // UType. composeErrorMessage is then called on the role, and the message is raised as
         // XPTY0004.
         allocateStatic(compiler, functionCoercer.getRole());
         ga.swap();
         allocateStatic(compiler, functionCoercer.getItemType());
         ga.swap();
         ga.invokeStaticMethod(UType.class, "getUType", Item.class);
         ga.invokeInstanceMethod(RoleDiagnostic.class, "composeErrorMessage", ItemType.class, UType.class);
         compiler.generateParameterizedDynamicError(
                 MessageFromStack.getInstance(),
                 "XPTY0004",
                 expression.getLocation(), true);
         ga.goTo(end);

         mi.placeLabel(isFunctionLab);
         ga.checkClass(Function.class);
         // The stack goes from [function] to [coerced, coerced, function, type]; the constructor
         // consumes the last three and leaves the new CoercedFunction as the result. Unlike the
         // iterator path, no role is passed here.
         ga.newInstance(CoercedFunction.class);
         ga.dupX1();
         ga.swap();
         allocateStatic(compiler, functionCoercer.getItemType());
         ga.invokeConstructor(CoercedFunction.class, Function.class, SpecificFunctionType.class);

         mi.placeLabel(end);
     }

    private Class<? extends CompiledItemMappingFunction> generateMappingFunction(CompilerService compiler,
                                                                                 Expression expression) throws CannotCompileException {
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // Masking with 0x7fffffff clears the sign bit, so the name never holds a minus sign; a
        // hash of -1 gives the suffix 2147483647.
        String className = "gen_CompiledItemMappingFunction_" + (expression.hashCode() & 0x7fffffff);
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);

        cv.visitSource(expression.getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/map/CompiledItemMappingFunction", new String[0]);

        // The class is registered with the compiler before any of its methods are generated.
        compiler.pushNewClassInfo(className, CompiledItemMappingFunction.class, cw);

         // Constructor
         Method m = Method.getMethod("void <init> ()");
         // Public no-argument constructor that only calls the superclass constructor;
         // Class.newInstance in compileToIterator depends on it.
         Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
         ga.loadThis();
         ga.invokeConstructor(Type.getType(CompiledItemMappingFunction.class), m);
         ga.returnValue();
         ga.endMethod();

         // Method "public Item mapItem(Item)"

         m = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
         ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
         int contextVar = ga.newLocal(XPathContext.class);
         compiler.pushNewMethodInfo(ga, false, contextVar);

         FunctionSequenceCoercer expr = (FunctionSequenceCoercer) expression;
         visitLineNumber(compiler, ga, expr);
         // mapItem(item) returns CoercedFunction.coerce((Function) item, requiredType, role).
         ga.loadArg(0);
         ga.checkCast(Type.getType(Function.class));
         allocateStatic(compiler, expr.getItemType());
         allocateStatic(compiler, expr.getRole());
         ga.invokeStaticMethod(CoercedFunction.class, "coerce", Function.class, SpecificFunctionType.class, RoleDiagnostic.class);
         ga.returnValue();
         ga.endMethod();
         // Pairs with the pushNewMethodInfo made for mapItem.
         compiler.popCurrentMethodInfo();
         cv.visitEnd();
         // The source line number labels this class in verification output.
         verify(cw, "FunctionSequenceCoercer " + expr.getLocation().getLineNumber(), compiler.isDebugByteCode());
         return compiler.makeClass(cw, className);
     }


}

/*
 * Drives code generation for an expression. compileToByteCode starts a class extending
 * GeneratedCode and generates evaluateItem, plus iterate when the expression may return several
 * items, by handing the expression to its compiler, which calls compileToItem or compileToIterator
 * on subexpressions in turn. Generated code reaches the current method through a stack of method
 * records, and reaches runtime objects through the current class's constants array, which is
 * filled when the class is loaded. The loaded class is wrapped in a CompiledExpression, and on
 * failure the original expression is returned instead.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.GeneratedCode;
import com.welromex.ee.bytecode.InterpretedExpressionCompiler;
import com.welromex.ee.bytecode.ToItemCompiler;
import com.welromex.ee.bytecode.converter.ConverterCompiler;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles expressions to byte code: each expression's compiler (the one it names, else the interpreted one)
 * generates the code of a class whose methods evaluate it; the class is loaded by a class loader of the
 * service, and the expression is wrapped in a CompiledExpression that runs it.
 */
public class CompilerService {

    /** The configuration property that, set to true, has generated classes verified and annotated. */
    public static final String DEBUG_BYTE_CODE = "http://ns.welromex.com/feature/debug-byte-code";

    /**
     * This names the public static Object[] field in every generated class; generateConstant emits
     * reads of it and makeClass fills it.
     */
    private static final String CONSTANTS = "constants";

    /** A cast is compiled by the generic converter compiler. */
    private static final ExpressionCompiler CAST_COMPILER = new ToItemCompiler() {
        public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
            new ConverterCompiler.GenericConverterCompiler().compileToItem(compiler, expression);
        }
    };

    private final Configuration config;
    /**
     * A single loader defines every class this service makes, so class names must never repeat,
     * and classCount guarantees that.
     */
    private final GeneratedClassLoader loader = new GeneratedClassLoader();
    /**
     * These are stacks of the classes and methods being generated; the top entries are the ones
     * that getCurrentGenerator, getCurrentMethod and generateConstant work on.
     */
    private final Deque<ClassInfo> classes = new ArrayDeque<ClassInfo>();
    private final Deque<GeneratedMethodInfo> methods = new ArrayDeque<GeneratedMethodInfo>();
    private final Map<Expression, Class> compiledClasses = new HashMap<Expression, Class>();
    private int classCount;

    public CompilerService(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public boolean isDebugByteCode() {
        return config.getBooleanProperty(DEBUG_BYTE_CODE);
    }

    public int getFlags() {
        return ClassWriter.COMPUTE_MAXS;
    }

    /** The service writes no trace of the classes it generates: the class visitor is used as it is. */
    public ClassVisitor makeAnnotatedTraceClassVisitor(ClassVisitor cv, String className) {
        return cv;
    }

    /**
     * Compile an expression to byte code
     *
     * @return a CompiledExpression that runs the generated code, or the expression itself if it cannot be compiled
     */
    public synchronized Expression compileToByteCode(Expression exp) {
        // The pre-increment makes the first name gen_GeneratedCode_1. Because the method is
        // synchronized, the counter and the shared stacks stay consistent between threads.
        String className = "gen_GeneratedCode_" + ++classCount;
        // the 1.5 class format needs no stack map frames
        ClassWriter cw = new ClassWriter(getFlags());
        ClassVisitor cv = makeAnnotatedTraceClassVisitor(cw, className);
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, Type.getInternalName(GeneratedCode.class), null);
        pushNewClassInfo(className, GeneratedCode.class, cw);
        try {
            // The public no-argument constructor calls GeneratedCode's constructor; it is needed
            // because the class is instantiated through getConstructor().newInstance().
            Method init = Method.getMethod("void <init> ()");
            Generator ga = new Generator(Opcodes.ACC_PUBLIC, init, false, cv);
            ga.loadThis();
            ga.invokeConstructor(Type.getType(GeneratedCode.class), init);
            ga.returnValue();
            ga.endMethod();
            generateMethod(cv, exp, "net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)", false);
            // With at most one item, the inherited iterate, which is built on evaluateItem, is
            // enough.
            if (Cardinality.allowsMany(exp.getCardinality())) {
                generateMethod(cv, exp, "net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)", true);
            }
            cv.visitEnd();
            ExpressionCompiler.verify(cw, exp.getExpressionName(), isDebugByteCode());
            // makeClass must run before the instance is created, because the generated code reads
            // the constants array that makeClass fills.
            return new CompiledExpression(exp, (GeneratedCode) makeClass(cw, className).getConstructor().newInstance());
        } catch (CannotCompileException | ReflectiveOperationException e) {
            // A failure can leave class and method entries on the stacks, so both are emptied
            // before the next compilation, and the caller keeps interpreting the expression.
            classes.clear();
            methods.clear();
            return exp;
        }
    }

    private void generateMethod(ClassVisitor cv, Expression exp, String method, boolean iterate) throws CannotCompileException {
        // The true argument declares that the method throws XPathException, as GeneratedCode's
        // methods do.
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, Method.getMethod(method), true, cv);
        // The context is argument 0, the XPathContext parameter, because loadArg counts from the
        // first declared parameter and not from this.
        pushNewMethodInfo(ga, true, 0);
        if (iterate) {
            compileToIterator(exp);
        } else {
            compileToItem(exp);
        }
        ga.returnValue();
        ga.endMethod();
        popCurrentMethodInfo();
    }

    private ExpressionCompiler getCompiler(Expression exp) {
        // A cast always uses the generic converter, whatever compiler the expression names, and an
        // expression with no compiler at all is interpreted.
        ExpressionCompiler compiler = exp instanceof CastExpression ? CAST_COMPILER : exp.getExpressionCompiler();
        return compiler == null ? new InterpretedExpressionCompiler() : compiler;
    }

    /** Generate code that leaves the expression's value on the stack as an Item, or null. */
    public void compileToItem(Expression exp) throws CannotCompileException {
        getCompiler(exp).compileToItem(this, exp);
    }

    /** Generate code that leaves a SequenceIterator over the expression's value on the stack. */
    public void compileToIterator(Expression exp) throws CannotCompileException {
        getCompiler(exp).compileToIterator(this, exp);
    }

    public Generator getCurrentGenerator() {
        return methods.peek().getGenerator();
    }

    public GeneratedMethodInfo getCurrentMethod() {
        return methods.peek();
    }

    /**
     * contextVar is an argument index when contextIsArgument is true, and a local slot otherwise;
     * the new record stays the current method until it is popped.
     */
    public void pushNewMethodInfo(Generator ga, boolean contextIsArgument, int contextVar) {
        methods.push(new GeneratedMethodInfo(ga, contextIsArgument, contextVar));
    }

    public void popCurrentMethodInfo() {
        methods.pop();
    }

    /** Start a class: it gets the static array that holds the constants its code loads. */
    public void pushNewClassInfo(String className, Class superClass, ClassWriter cw) {
        classes.push(new ClassInfo(className));
        cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, CONSTANTS, "[Ljava/lang/Object;", null, null).visitEnd();
    }

    /** Load the class last started, and give it its constants. */
    public Class makeClass(ClassWriter cw, String className) throws CannotCompileException {
        // This pops the most recently pushed class, so classes must be finished in the reverse
        // order of pushNewClassInfo.
        ClassInfo info = classes.pop();
        try {
            Class c = loader.define(className, cw.toByteArray());
            // The list is turned into an array in index order, so element i is the value that
            // generateConstant recorded at index i.
            c.getField(CONSTANTS).set(null, info.constants.toArray());
            return c;
        } catch (ReflectiveOperationException | LinkageError e) {
            // Loading problems such as a class format error become a CannotCompileException, so
            // the caller can fall back to the expression.
            throw new CannotCompileException("Cannot load " + className + ": " + e);
        }
    }

    public Class getCompiledClass(Expression exp) {
        return compiledClasses.get(exp);
    }

    public void setCompiledClass(Expression exp, Class c) {
        compiledClasses.put(exp, c);
    }

    /** Generate code that pushes the dynamic context of the method being generated. */
    public void generateGetContext() {
        getCurrentMethod().loadContext();
    }

    /** Generate code that pushes the value, a constant of the class being generated, as its nearest public class. */
    public void generateConstant(Object value) {
        Generator ga = getCurrentGenerator();
        if (value == null) {
            // The cast selects the String overload, which pushes null, and no constant slot is
            // used.
            ga.push((String) null);
            return;
        }
        ClassInfo info = classes.peek();
        ga.getStatic(Type.getObjectType(info.name), CONSTANTS, Type.getType(Object[].class));
        // The index is the list size before the add, so with two constants already recorded this
        // value is read back as constants[2].
        ga.push(info.constants.size());
        ga.arrayLoad(Type.getType(Object.class));
        info.constants.add(value);
        Class<?> c = value.getClass();
        // The generated class has no package, so it can cast only to public classes. The loop
        // climbs past non-public and anonymous classes and stops at Object at the latest; for
        // example, an anonymous subclass of a public class is cast to that class.
        while (!Modifier.isPublic(c.getModifiers()) || c.isAnonymousClass()) {
            c = c.getSuperclass();
        }
        ga.checkClass(c);
    }

    /** Generate code that raises a dynamic error with the message given and the error code. */
    public void generateDynamicError(String message, String errorCode, Location location, boolean withContext) {
        // The message string is pushed before the template generates its own code.
        getCurrentGenerator().push(message);
        generateParameterizedDynamicError(MessageFromStack.getInstance(), errorCode, location, withContext);
    }

    /**
     * Generate code that raises a dynamic error with the message of the template and the error code
     *
     * @param withContext true if the error carries the dynamic context
     */
    public void generateParameterizedDynamicError(MessageTemplate message, String errorCode, Location location, boolean withContext) {
        Generator ga = getCurrentGenerator();
        message.generate();
        // The pushes follow makeDynamicError's parameter order: message, error code, location,
        // then the context or null.
        ga.push(errorCode);
        generateConstant(location);
        if (withContext) {
            generateGetContext();
        } else {
            ga.push((String) null);
        }
        ga.invokeStaticMethod(CompilerService.class, "makeDynamicError", String.class, String.class, Location.class, XPathContext.class);
        // The static helper builds the exception, and the generated code only throws it, so
        // XPathException is never constructed in byte code.
        ga.throwException();
    }

    /** The error that generated code raises. */
    public static XPathException makeDynamicError(String message, String errorCode, Location location, XPathContext context) {
        XPathException e = new XPathException(message, errorCode, location);
        // The context is null when the caller asked for no context.
        e.maybeSetContext(context);
        return e;
    }

    /** Have the Java VM load and verify a generated class, in a class loader of its own. */
    public static void verify(byte[] classFile, String label) throws CannotCompileException {
        try {
            // A separate, throwaway loader lets the same class name be defined again later in the
            // service's own loader.
            GeneratedClassLoader loader = new GeneratedClassLoader();
            // Initialising the class through forName makes the VM link and verify it, so bad byte
            // code surfaces here as a LinkageError.
            Class.forName(loader.define(new ClassReader(classFile).getClassName(), classFile).getName(), true, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new CannotCompileException("The code generated for " + label + " does not verify: " + e);
        }
    }

    private static class ClassInfo {

        private final String name;
        /**
         * Values are kept in the order generateConstant recorded them, and the list index is the
         * array index the generated code reads.
         */
        private final List<Object> constants = new ArrayList<Object>();

        ClassInfo(String name) {
            this.name = name;
        }
    }

    private static class GeneratedClassLoader extends ClassLoader {

        GeneratedClassLoader() {
            // The parent is this service's own loader, so generated code can resolve
            // GeneratedCode, the Saxon classes and the other classes it names.
            super(CompilerService.class.getClassLoader());
        }

        Class<?> define(String name, byte[] classFile) {
            // defineClass is protected, and this method lets CompilerService call it.
            return defineClass(name, classFile, 0, classFile.length);
        }
    }
}

/*
 * Wraps ASM's GeneratorAdapter so callers can name types and methods with Java Class objects and
 * strings. Each overload converts these to ASM Types and method descriptors and then delegates. A
 * Generator is made for each method and starts emitting code at once.
 */
package com.welromex.ee.bytecode.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * The generator of one method's byte code, with instructions named by Java classes and methods.
 */
public class Generator extends GeneratorAdapter {

    /**
     * @param throwsXPathException true if the method declares that it throws XPathException
     */
    public Generator(int access, Method method, boolean throwsXPathException, ClassVisitor cv) {
        // The MethodVisitor comes from the class being written, and the optional throws clause
        // gives XPathException by its internal name.
        super(Opcodes.ASM9, cv.visitMethod(access, method.getName(), method.getDescriptor(), null,
                throwsXPathException ? new String[]{"net/sf/saxon/trans/XPathException"} : null),
                access, method.getName(), method.getDescriptor());
        // This opens the code section so instructions can be emitted straight away; the caller
        // must finish with endMethod.
        visitCode();
    }

    public int newLocal(Class<?> type) {
        return newLocal(Type.getType(type));
    }

    public void newInstance(Class<?> type) {
        newInstance(Type.getType(type));
    }

    public void checkClass(Class<?> type) {
        checkCast(Type.getType(type));
    }

    public void goTo(LabelInfo label) {
        goTo(label.label());
    }

    public void ifFalse(LabelInfo label) {
        // Jumps when the int on the stack is zero, that is, when the boolean is false.
        ifZCmp(EQ, label.label());
    }

    public void ifInstance(Class<?> type, LabelInfo label) {
        instanceOf(Type.getType(type));
        // Consumes the object reference and jumps only when it is an instance, leaving nothing on
        // the stack either way.
        ifZCmp(NE, label.label());
    }

    public void visitTryCatchBlock(LabelInfo start, LabelInfo end, LabelInfo handler, String type) {
        visitTryCatchBlock(start.label(), end.label(), handler.label(), type);
    }

    public void invokeConstructor(Class<?> type, Class<?>... parameterTypes) {
        Type[] args = new Type[parameterTypes.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = Type.getType(parameterTypes[i]);
        }
        // A constructor is named <init> and returns void, and its descriptor is built from the
        // parameter classes.
        invokeConstructor(Type.getType(type), new Method("<init>", Type.VOID_TYPE, args));
    }

    /** Call a public instance method of the class or interface. */
    public void invokeInstanceMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        Method m = method(owner, name, parameterTypes);
        // A method owned by an interface must be called with invokeinterface rather than
        // invokevirtual.
        if (owner.isInterface()) {
            invokeInterface(Type.getType(owner), m);
        } else {
            invokeVirtual(Type.getType(owner), m);
        }
    }

    /** Call a public static method of the class. */
    public void invokeStaticMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        invokeStatic(Type.getType(owner), method(owner, name, parameterTypes));
    }

    private static Method method(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types, and the return type is taken from the reflected method.
            return Method.getMethod(owner.getMethod(name, parameterTypes));
        } catch (NoSuchMethodException e) {
            // An unknown method is reported as an unchecked IllegalArgumentException, not as a
            // CannotCompileException.
            throw new IllegalArgumentException("No method " + name + " in " + owner.getName());
        }
    }
}

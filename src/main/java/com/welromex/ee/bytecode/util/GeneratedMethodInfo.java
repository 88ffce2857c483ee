/*
 * Holds per-method state for code generation: the Generator writing the method, a pool of released
 * local slots grouped by type, and where the dynamic context is held.
 */
package com.welromex.ee.bytecode.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * The method being generated: its generator, its labels, its local variables (a released local is reused for
 * the next local of its type) and where it holds the dynamic context.
 */
public class GeneratedMethodInfo {

    private final Generator generator;
    private final boolean contextIsArgument;
    private final int contextVar;
    /**
     * Released slots are kept by ASM type, with the most recently released first.
     */
    private final Map<Type, Deque<Integer>> freeLocals = new HashMap<Type, Deque<Integer>>();

    /**
     * @param contextIsArgument true if the context is the argument numbered contextVar, false if it is that local
     */
    public GeneratedMethodInfo(Generator generator, boolean contextIsArgument, int contextVar) {
        this.generator = generator;
        this.contextIsArgument = contextIsArgument;
        this.contextVar = contextVar;
    }

    public Generator getGenerator() {
        return generator;
    }

    public LabelInfo newLabel(String name) {
        return new LabelInfo(name);
    }

    public void placeLabel(LabelInfo label) {
        generator.mark(label.label());
    }

    public int allocateLocal(Class<?> type) {
        Deque<Integer> free = freeLocals.get(Type.getType(type));
        // A released slot of the same type is reused before a new one is created: after
        // releaseLocal(3) for a Sequence slot, the next allocateLocal(Sequence.class) returns 3. A
        // slot must not be read once released, since other code may take it.
        return free == null || free.isEmpty() ? generator.newLocal(type) : free.pop();
    }

    public void releaseLocal(int local) {
        // The slot's type comes from the generator, so the slot returns only to the pool for the
        // type it was allocated with.
        freeLocals.computeIfAbsent(generator.getLocalType(local), t -> new ArrayDeque<Integer>()).push(local);
    }

    /** Generate code that pushes the dynamic context. */
    public void loadContext() {
        if (contextIsArgument) {
            // Arguments and locals are numbered differently, which is why the flag chooses between
            // loadArg and loadLocal.
            generator.loadArg(contextVar);
        } else {
            generator.loadLocal(contextVar);
        }
    }
}

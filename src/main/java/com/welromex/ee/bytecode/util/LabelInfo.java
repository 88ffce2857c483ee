/*
 * Pairs an ASM label with a name; the name is used only by toString, to give readable output.
 */
package com.welromex.ee.bytecode.util;

import org.objectweb.asm.Label;

/**
 * A label of generated code, with the name given it by the compiler that made it.
 */
public class LabelInfo {

    private final Label label = new Label();
    private final String name;

    public LabelInfo(String name) {
        this.name = name;
    }

    public Label label() {
        return label;
    }

    public String toString() {
        return name;
    }
}

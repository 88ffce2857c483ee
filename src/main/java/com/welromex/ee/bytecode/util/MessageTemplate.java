/*
 * Emits bytecode that builds an error message at run time. A new StringBuilder receives the
 * literal pieces of the template and, for each {$n}, the string value of a local variable.
 * toString then leaves the finished text on the stack.
 */
package com.welromex.ee.bytecode.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The message of a dynamic error raised by generated code: a template in which {$n} stands for the value of
 * the nth local variable given, as a string.
 */
public class MessageTemplate {

    private static final Pattern PARAMETER = Pattern.compile("\\{\\$(\\d+)\\}");

    private final Generator gen;
    private final String template;
    private final int[] locals;

    public MessageTemplate(Generator gen, String template, int... locals) {
        this.gen = gen;
        this.template = template;
        this.locals = locals;
    }

    /** Generate code that leaves the message on the stack. */
    public void generate() {
        gen.newInstance(StringBuilder.class);
        gen.dup();
        gen.invokeConstructor(StringBuilder.class);
        Matcher m = PARAMETER.matcher(template);
        int done = 0;
        while (m.find()) {
            append(template.substring(done, m.start()));
            // Parameter numbers count from 1, so {$1} loads locals[0]; each n must lie between 1
            // and locals.length, or generation throws.
            gen.loadLocal(locals[Integer.parseInt(m.group(1)) - 1]);
            gen.invokeStaticMethod(String.class, "valueOf", Object.class);
            gen.invokeInstanceMethod(StringBuilder.class, "append", String.class);
            done = m.end();
        }
        // The text after the last parameter is appended too, even when it is empty.
        append(template.substring(done));
        gen.invokeInstanceMethod(StringBuilder.class, "toString");
    }

    private void append(String text) {
        gen.push(text);
        gen.invokeInstanceMethod(StringBuilder.class, "append", String.class);
    }
}

/*
 * Stands for an error message that generated code has already pushed, so generating it emits no
 * instructions; one shared instance serves every use.
 */
package com.welromex.ee.bytecode.util;

/**
 * The message of a dynamic error that the generated code has already left on the stack.
 */
public class MessageFromStack extends MessageTemplate {

    private static final MessageFromStack INSTANCE = new MessageFromStack();

    private MessageFromStack() {
        super(null, "");
    }

    public static MessageFromStack getInstance() {
        return INSTANCE;
    }

    public void generate() {
    }
}

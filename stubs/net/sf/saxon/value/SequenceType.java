// Stand-in for the host engine's class net.sf.saxon.value.SequenceType: static types, which the stand-in does not check.
package net.sf.saxon.value;

public final class SequenceType {

    public static final SequenceType NON_EMPTY_SEQUENCE = new SequenceType();
    public static final SequenceType OPTIONAL_NODE = new SequenceType();
    public static final SequenceType NODE_SEQUENCE = new SequenceType();
    public static final SequenceType SINGLE_ATOMIC = new SequenceType();
}

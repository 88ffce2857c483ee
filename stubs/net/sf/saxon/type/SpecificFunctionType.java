// Stand-in for the host engine's class net.sf.saxon.type.SpecificFunctionType: function(argument types) as result type.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public class SpecificFunctionType implements FunctionItemType {

    private final SequenceType[] argumentTypes;

    /**
     * The result type is dropped here, so it cannot be read back later, unlike in Saxon.
     */
    public SpecificFunctionType(SequenceType[] argumentTypes, SequenceType resultType) {
        this.argumentTypes = argumentTypes;
    }

    public SequenceType[] getArgumentTypes() {
        return argumentTypes;
    }

    /** The stand-in names the type by its arity alone. */
    public String toString() {
        return "function of arity " + argumentTypes.length;
    }
}

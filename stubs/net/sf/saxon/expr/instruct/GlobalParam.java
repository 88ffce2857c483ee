// Stand-in for the host engine's class net.sf.saxon.expr.instruct.GlobalParam: a declared global parameter.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class GlobalParam {

    private final StructuredQName name;
    private final SequenceType requiredType;

    public GlobalParam(StructuredQName name, SequenceType requiredType) {
        this.name = name;
        this.requiredType = requiredType;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }
}

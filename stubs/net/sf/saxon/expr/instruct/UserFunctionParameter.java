// Stand-in for the host engine's class net.sf.saxon.expr.instruct.UserFunctionParameter.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public class UserFunctionParameter implements LocalBinding {

    private final StructuredQName name;
    private final SequenceType requiredType;

    public UserFunctionParameter(StructuredQName name, SequenceType requiredType) {
        this.name = name;
        this.requiredType = requiredType;
    }

    public StructuredQName getVariableQName() {
        return name;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public Sequence evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(this);
    }
}

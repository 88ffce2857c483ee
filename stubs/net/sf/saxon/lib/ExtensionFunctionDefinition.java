// Stand-in for the host engine's class net.sf.saxon.lib.ExtensionFunctionDefinition: the name, arity and types of
// an extension function, and the factory of its calls.
package net.sf.saxon.lib;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.SequenceType;

public abstract class ExtensionFunctionDefinition {

    public abstract StructuredQName getFunctionQName();

    public int getMinimumNumberOfArguments() {
        return getArgumentTypes().length;
    }

    public int getMaximumNumberOfArguments() {
        return getArgumentTypes().length;
    }

    public abstract SequenceType[] getArgumentTypes();

    public abstract SequenceType getResultType(SequenceType[] suppliedArgumentTypes);

    public abstract ExtensionFunctionCall makeCallExpression();
}

// Stand-in for the host engine's class net.sf.saxon.type.ErrorType: the type that no item has.
package net.sf.saxon.type;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;

public final class ErrorType extends NodeTest {

    private static final ErrorType INSTANCE = new ErrorType();

    public static ErrorType getInstance() {
        return INSTANCE;
    }

    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        return false;
    }
}

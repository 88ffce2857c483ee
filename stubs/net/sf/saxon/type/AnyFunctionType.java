// Stand-in for the host engine's class net.sf.saxon.type.AnyFunctionType: the type function(*).
package net.sf.saxon.type;

public class AnyFunctionType implements FunctionItemType {

    private static final AnyFunctionType INSTANCE = new AnyFunctionType();

    public static AnyFunctionType getInstance() {
        return INSTANCE;
    }
}

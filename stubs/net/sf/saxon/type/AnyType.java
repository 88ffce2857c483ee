// Stand-in for the host engine's class net.sf.saxon.type.AnyType.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public final class AnyType implements SchemaType {

    private static final AnyType INSTANCE = new AnyType();

    public static AnyType getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return 572;
    }

    public StructuredQName getStructuredQName() {
        return new StructuredQName("xs", "http://www.w3.org/2001/XMLSchema", "anyType");
    }
}

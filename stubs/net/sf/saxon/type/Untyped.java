// Stand-in for the host engine's class net.sf.saxon.type.Untyped.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public final class Untyped implements SchemaType {

    private static final Untyped INSTANCE = new Untyped();

    public static Untyped getInstance() {
        return INSTANCE;
    }

    public int getFingerprint() {
        return 630;
    }

    public SchemaType getBaseType() {
        return AnyType.getInstance();
    }

    public StructuredQName getStructuredQName() {
        return new StructuredQName("xs", "http://www.w3.org/2001/XMLSchema", "untyped");
    }
}

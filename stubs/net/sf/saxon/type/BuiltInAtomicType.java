// Stand-in for the host engine's class net.sf.saxon.type.BuiltInAtomicType.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public class BuiltInAtomicType implements SimpleType, ItemType {

    public static final BuiltInAtomicType STRING = new BuiltInAtomicType(513, "string");
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType(530, "QName");
    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType(631, "untypedAtomic");

    private final int fingerprint;
    private final StructuredQName name;

    private BuiltInAtomicType(int fingerprint, String localName) {
        this.fingerprint = fingerprint;
        this.name = new StructuredQName("xs", "http://www.w3.org/2001/XMLSchema", localName);
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public StructuredQName getStructuredQName() {
        return name;
    }
}

// Stand-in for the host engine's class net.sf.saxon.type.BuiltInType.
package net.sf.saxon.type;

public abstract class BuiltInType {

    /** The built-in type with this fingerprint, or null. */
    public static SchemaType getSchemaType(int fingerprint) {
        if (fingerprint == AnyType.getInstance().getFingerprint()) {
            return AnyType.getInstance();
        } else if (fingerprint == Untyped.getInstance().getFingerprint()) {
            return Untyped.getInstance();
        }
        return BuiltInAtomicType.forFingerprint(fingerprint);
    }
}

// Stand-in for the host engine's interface net.sf.saxon.type.SchemaType.
package net.sf.saxon.type;

import net.sf.saxon.om.StructuredQName;

public interface SchemaType {

    int DERIVATION_RESTRICTION = 1;
    int DERIVATION_EXTENSION = 2;

    int getFingerprint();

    StructuredQName getStructuredQName();

    default String getEQName() {
        return getStructuredQName().getEQName();
    }

    default boolean isSimpleType() {
        return this instanceof SimpleType;
    }

    /** The derivation methods (DERIVATION_ bits) that this type blocks. */
    default int getBlock() {
        return 0;
    }

    default SchemaType getBaseType() {
        return null;
    }

    /** Checks that this type is the base type or derived from it through its chain of base types. */
    default void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        for (SchemaType t = this; t != null; t = t.getBaseType()) {
            if (t == base || (t.getFingerprint() == base.getFingerprint() && t.getFingerprint() >= 0)) {
                return;
            }
        }
        throw new SchemaException("Type " + getStructuredQName() + " is not derived from type " + base.getStructuredQName());
    }
}

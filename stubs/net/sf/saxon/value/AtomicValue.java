// Stand-in for the host engine's class net.sf.saxon.value.AtomicValue.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;

public abstract class AtomicValue implements Item, ConversionResult {

    public abstract BuiltInAtomicType getItemType();

    /** The stand-in's values are of their primitive types. */
    public AtomicType getPrimitiveType() {
        return getItemType();
    }

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public AtomicValue asAtomic() {
        return this;
    }

    public String toString() {
        return getStringValue();
    }
}

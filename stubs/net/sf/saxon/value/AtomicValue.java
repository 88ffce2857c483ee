// Stand-in for the host engine's class net.sf.saxon.value.AtomicValue.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;
import net.sf.saxon.type.BuiltInAtomicType;

public abstract class AtomicValue implements Item {

    public abstract BuiltInAtomicType getItemType();

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public String toString() {
        return getStringValue();
    }
}

// Stand-in for the host engine's class net.sf.saxon.value.IntegerValue: an xs:integer within the range of a long.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class IntegerValue extends AtomicValue {

    private final long value;

    public IntegerValue(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    public String getStringValue() {
        return Long.toString(value);
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.INTEGER;
    }
}

// Stand-in for the host engine's class net.sf.saxon.value.Int64Value: an xs:integer that fits in a long.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends IntegerValue {

    private final long value;

    public Int64Value(long value) {
        this.value = value;
    }

    public String getStringValue() {
        return Long.toString(value);
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.INTEGER;
    }

    public double getDoubleValue() {
        return value;
    }

    public float getFloatValue() {
        return value;
    }

    public long longValue() {
        return value;
    }
}

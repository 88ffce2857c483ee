// Stand-in for the host engine's class net.sf.saxon.value.StringValue.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    public static final StringValue EMPTY_STRING = new StringValue("");

    private final String value;

    public StringValue(CharSequence value) {
        this.value = value.toString();
    }

    public String getStringValue() {
        return value;
    }

    public boolean equals(Object other) {
        return other instanceof StringValue && ((StringValue) other).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.STRING;
    }
}

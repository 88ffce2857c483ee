// Stand-in for the host engine's class net.sf.saxon.value.BooleanValue.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public final class BooleanValue extends AtomicValue {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public static BooleanValue get(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getBooleanValue() {
        return value;
    }

    public String getStringValue() {
        return Boolean.toString(value);
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.BOOLEAN;
    }
}

// Stand-in for the host engine's class net.sf.saxon.value.DoubleValue: an xs:double.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class DoubleValue extends AtomicValue {

    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public String getStringValue() {
        // Infinity prints as Infinity here, where XPath and Saxon write INF.
        return value == Math.rint(value) && Math.abs(value) < 1e6 ? Long.toString((long) value) : Double.toString(value);
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.DOUBLE;
    }
}

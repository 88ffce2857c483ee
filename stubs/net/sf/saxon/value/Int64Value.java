// Stand-in for the host engine's class net.sf.saxon.value.Int64Value: an xs:integer held as a long.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;

public class Int64Value extends DecimalValue {

    public Int64Value(long value) {
        super(BigDecimal.valueOf(value));
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.INTEGER;
    }
}

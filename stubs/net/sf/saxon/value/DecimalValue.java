// Stand-in for the host engine's class net.sf.saxon.value.DecimalValue.
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

public class DecimalValue extends AtomicValue {

    private final BigDecimal value;

    public DecimalValue(BigDecimal value) {
        this.value = value;
    }

    /** Parses an xs:decimal: optional sign, digits with at most one point, no exponent. */
    public static ConversionResult makeDecimalValue(CharSequence in, boolean validate) {
        String s = in.toString().trim();
        if (!s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) {
            return new ValidationFailure("Cannot convert string \"" + in + "\" to xs:decimal");
        }
        return new DecimalValue(new BigDecimal(s.startsWith("+") ? s.substring(1) : s));
    }

    public BigDecimal getDecimalValue() {
        return value;
    }

    public int compareTo(DecimalValue other) {
        return value.compareTo(other.value);
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.DECIMAL;
    }

    public String getStringValue() {
        // Trailing zeros stay, so 1.50 prints as 1.50 here, while Saxon prints 1.5.
        return value.toPlainString();
    }
}

// Stand-in for the host engine's class net.sf.saxon.lib.ConversionRules: which casts are allowed, and their
// converters. The stand-in casts any value to xs:string, and a string, untyped or integer value to xs:integer.
package net.sf.saxon.lib;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;

public class ConversionRules {

    private static final Converter TO_STRING = new Converter() {
        public ConversionResult convert(AtomicValue input) {
            return new StringValue(input.getStringValue());
        }

        public boolean isAlwaysSuccessful() {
            return true;
        }
    };

    private static final Converter TO_INTEGER = new Converter() {
        public ConversionResult convert(AtomicValue input) {
            try {
                return new Int64Value(Long.parseLong(input.getStringValue().trim()));
            } catch (NumberFormatException e) {
                return new ValidationFailure("Cannot convert string \"" + input.getStringValue() + "\" to xs:integer");
            }
        }
    };

    /** The converter from the source type to the target type, or null if that cast is not allowed. */
    public Converter getConverter(AtomicType source, AtomicType target) {
        if (target == BuiltInAtomicType.STRING) {
            return TO_STRING;
        }
        if (target == BuiltInAtomicType.INTEGER && (source == BuiltInAtomicType.STRING
                || source == BuiltInAtomicType.UNTYPED_ATOMIC || source == BuiltInAtomicType.INTEGER)) {
            return TO_INTEGER;
        }
        // Any other pair of types gives null here, and an integer beyond the long range fails,
        // whereas Saxon follows the full XPath casting table with unbounded xs:integer values.
        return null;
    }
}

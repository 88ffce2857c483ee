// Stand-in for the host engine's class net.sf.saxon.value.Int64Value: an xs:integer that fits in a long.
package net.sf.saxon.value;

public class Int64Value extends IntegerValue {

    public Int64Value(long value) {
        super(value);
    }
}

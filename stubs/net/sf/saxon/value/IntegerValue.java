// Stand-in for the host engine's class net.sf.saxon.value.IntegerValue.
package net.sf.saxon.value;

public abstract class IntegerValue extends NumericValue {
}

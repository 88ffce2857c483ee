// Stand-in for the host engine's class net.sf.saxon.value.DoubleValue: named by the project's code, never made.
package net.sf.saxon.value;

public abstract class DoubleValue extends NumericValue {
}

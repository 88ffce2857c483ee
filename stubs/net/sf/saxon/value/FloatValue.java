// Stand-in for the host engine's class net.sf.saxon.value.FloatValue: named by the project's code, never made.
package net.sf.saxon.value;

public abstract class FloatValue extends NumericValue {
}

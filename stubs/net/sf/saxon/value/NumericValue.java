// Stand-in for the host engine's class net.sf.saxon.value.NumericValue.
package net.sf.saxon.value;

public abstract class NumericValue extends AtomicValue {

    public abstract double getDoubleValue();

    public abstract float getFloatValue();

    public abstract long longValue();
}

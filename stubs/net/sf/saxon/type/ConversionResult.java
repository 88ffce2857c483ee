// Stand-in for the host engine's interface net.sf.saxon.type.ConversionResult.
package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

public interface ConversionResult {

    /** The value, or the failure thrown as an exception. */
    AtomicValue asAtomic() throws ValidationException;
}

// Stand-in for the host engine's class net.sf.saxon.value.AtomicValue.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;
import net.sf.saxon.type.ConversionResult;

public abstract class AtomicValue implements Item, ConversionResult {

    public AtomicValue asAtomic() {
        return this;
    }
}

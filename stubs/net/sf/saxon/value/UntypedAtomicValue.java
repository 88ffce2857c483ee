// Stand-in for the host engine's class net.sf.saxon.value.UntypedAtomicValue: the typed value of an untyped node.
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value);
    }

    public BuiltInAtomicType getItemType() {
        return BuiltInAtomicType.UNTYPED_ATOMIC;
    }
}

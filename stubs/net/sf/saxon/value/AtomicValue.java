// Stand-in for the host engine's class net.sf.saxon.value.AtomicValue.
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;

public abstract class AtomicValue implements Item, AtomicSequence, ConversionResult, AtomicMatchKey {

    public abstract BuiltInAtomicType getItemType();

    /** The stand-in's values are of their primitive types. */
    public AtomicType getPrimitiveType() {
        return getItemType();
    }

    public CharSequence getStringValueCS() {
        return getStringValue();
    }

    public AtomicValue asAtomic() {
        return this;
    }

    /** The key under which the value is found in a map: values of equal string form share one key. */
    public AtomicMatchKey asMapKey() {
        // So the string "1" and the integer 1 become one key here, which Saxon keeps apart.
        return new StringValue(getStringValue());
    }

    /** The key under which values equal in an XPath comparison meet: as in a map, the key of the string form. */
    public AtomicMatchKey getXPathComparable(boolean ordered, StringCollator collator, int implicitTimezone)
            throws NoDynamicContextException {
        return asMapKey();
    }

    public String toString() {
        return getStringValue();
    }
}

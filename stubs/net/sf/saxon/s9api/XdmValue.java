// Stand-in for the host engine's class net.sf.saxon.s9api.XdmValue: wraps a sequence.
package net.sf.saxon.s9api;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;

public class XdmValue {

    private final Sequence value;

    protected XdmValue(Sequence value) {
        this.value = value;
    }

    public Sequence getUnderlyingValue() {
        return value;
    }

    /** The value wrapped as a node when it is one; null for null. */
    public static XdmValue wrap(Sequence value) {
        // An atomic value stays a plain XdmValue here, unlike Saxon, which wraps it as an
        // XdmAtomicValue.
        return value == null ? null : value instanceof NodeInfo ? new XdmNode((NodeInfo) value) : new XdmValue(value);
    }
}
